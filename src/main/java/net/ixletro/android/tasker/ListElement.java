/*
 * Base for scene elements that show a list of ListItem entries, holding the items, their selection
 * state and an adapter that the concrete subclass creates. Items are packed with putList under
 * "item" and restored from indexed "item" keys. Structural edits (add, delete, move, replace) set
 * the dirty flag, while selection changes only notify the adapter. Indices passed in are 0-based,
 * but the indices reported through getSelectedIndices and item events are 1-based. Item events
 * fire with the tapped item's action plus %tap_index and %tap_label, and for every event type but
 * ItemSelected also the current selection.
 */
package net.ixletro.android.tasker;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public abstract class ListElement extends SceneElementBase
{
	private static final String TAG = "SEHI";

	/**
	 * Raw list of ListItem objects; setItems can replace it wholesale.
	 */
	protected List items = new ArrayList();
	/**
	 * Set on any change to which items exist or to their order; selection changes leave it alone.
	 * Starts true.
	 */
	protected boolean dirty = true;
	
	private static int [] listTypeIds = new int [] { 362, 1511, 1061 };
	public static int [] getListTypeIds() { return listTypeIds; }

	public ListElement(ElementType elementType)
	{
		super(elementType);
	}

	public ListElement(ElementType elementType, PackedData data, String typeName, int version)
	{
		super(elementType, data, typeName, version);
		// Items are appended to the list created in the field initialiser.
		loadItems(data, items);
	}
	
	public static boolean hasItems(PackedData data)
	{
		// True only when a first entry exists, so a list saved with no items, for which saveItems
		// writes nothing, reads as having none.
		return data.hasKey(PackedData.indexedKey("item", 0));
	}

	public static void saveItems(List items, PackedData data, int flags)
	{
		if (items.size() > 0)
			data.putList("item", items, flags);
	}

	public static void loadItems(PackedData data, List items)
	{
		String key;
		// Reads item0, item1 and so on until the first missing key, so a gap in the numbering ends
		// the load.
		for (int i=0; data.hasKey(key = PackedData.indexedKey("item", i)); i++)
			items.add(new ListItem(data.getBundle(key)));
	}

	@Override
	public final void applyVariables(boolean resetApplied, Set applySet, boolean doKeys, boolean doValues)
	{
		super.applyVariables(resetApplied, applySet, doKeys, doValues);

		// Base params are substituted first, then each item's own.
		for (ListItem item: (List<ListItem>)items)
			item.applyVariables(resetApplied, applySet, doKeys, doValues);
	}

	public static List buildItems(Resources res, ExportSpec exportSpec, List<ListItem> listItems)
	{
		// Stays null, not empty, when no item produces a node, so callers must null-check the
		// result.
		List<ListNode> listNodes = null;

		for (ListItem item: listItems)
		{
			ListNode itemNode = null;
			String itemLabel = item.getLabel();

			// An item gets a node when its label is accepted or when its action matches; the flag
			// argument is true only for the label case.
			if (exportSpec.accepts(itemLabel))
				itemNode = new ListNode(FeatureKind.UserListItem, itemLabel,
						item.hasIcon() ? item.getIcon() : null,
						true, item);

			// possible action match

			if (item.hasAction())
			{
				ListNode actionNode = item.getAction().matchSearch(res, exportSpec);
				if (actionNode != null)
				{
					// attach to item node, if there is one, else create
					if (itemNode == null)
						itemNode = new ListNode(FeatureKind.UserListItem, itemLabel,
								item.hasIcon() ? item.getIcon() : null,
								false, item);
					itemNode.addChild(actionNode);
				}
			}

			if (itemNode != null)
			{
				if (listNodes == null)
					listNodes = new LinkedList<ListNode>();
				listNodes.add(itemNode);
			}
		}
		return listNodes;
	}

	public final void deleteItem(int index)
	{
		// An index at or past the end is logged and nothing is removed.
		if (index >= items.size())
			TaskerLog.logError(TAG, "deleteItem: bad index: " + index + " size " + items.size());
		else
		{
			items.remove(index);
			dirty = true;
		}
	}

	public final ListItem getItem(int index) { return (ListItem)items.get(index); }

	public abstract ListAdapter createAdapter(Context context, ContextInfo contextInfo, DisplayMode displayMode, Bundle savedInstanceState);

	protected ListAdapter adapter = null;

	@Override
	public final void detachViews()
	{
		super.detachViews();
		// The base class drops the views first; the adapter is then released and cleared, so
		// refreshAdapter and the notify methods do nothing until an adapter is set again.
		if (adapter != null)
		{
			adapter.release();
			adapter = null;
		}
	}
	
	public final void refreshAdapter()
	{
		if (adapter != null)
		{
			// The adapter rebuilds its data from the items before being told the old data is
			// invalid.
			adapter.rebuild();
			adapter.notifyDataSetInvalidated(); 
		}
	}

	@Override
	public boolean matchesText(String text, String txError)
	{
		boolean result = super.matchesText(text, txError);
		if (!result)
		{
			// any match triggers result
			for (ListItem item: (List<ListItem>)items)
			{
				if (item.matchesText(text))
				{
					result = true;
					break;
				}
			}
		}
		return result;
	}

    public void resolveItems(PackageManager pm, Set apps)
    {
    	for (ListItem item: (List<ListItem>)items)
    		item.resolveItems(pm, apps);
    }

	@Override
	public final void onTextChanged(String text, String txError)
	{
		// Each item is passed the text; no result is collected.
		if (items != null)
			for (ListItem item: (List<ListItem>)items)
				item.onTextChanged(text, txError);
	}

	public final boolean hasAnyAction()
	{
		boolean result = false;
		for (ListItem item: (List<ListItem>)items)
		{
			if (item.hasAction())
			{
				result = true;
				break;
			}
		}
		return result;
	}

	@Override
	public final boolean isEditable() { return true; } 

	public abstract ListItem createItem();

	public abstract net.ixletro.android.tasker.SelectionMode getSelectionMode();

	public final List getSelectedIndices()
	{
		List selectedItems = new ArrayList();

		if (items != null)
			for (int i=0; i<items.size(); i++)
				if (((ListItem)items.get(i)).isSelected())
					selectedItems.add(i + 1);

		return selectedItems;
	}

	public final void selectIgnoreMode(int which)
	{
		if (which >= items.size())
			TaskerLog.logWarn(TAG, "selectIgnoreMode: bad index: " + which + ", only " + items.size() + " items");
		else
			((ListItem)items.get(which)).select();
	}

	public final boolean selectItem(int which)
	{
		boolean selectionMade = false;
		net.ixletro.android.tasker.SelectionMode mode = getSelectionMode();

		// Returns true for any in-range index, even in mode None where nothing gets selected;
		// Single clears all selections first, and any other mode adds to them.
		if (which < 0)
			TaskerLog.logWarn(TAG, "select: bad index: " + which);
		else
		{
			if (which >= items.size())
				TaskerLog.logWarn(TAG, "select: bad index: " + which + ", only " + items.size() + " items");
			else
			{
				selectionMade = true;
				if (mode != net.ixletro.android.tasker.SelectionMode.None)
				{
					if (mode == net.ixletro.android.tasker.SelectionMode.Single)
						deselectAll();
					((ListItem)items.get(which)).select();
				}
			}
		}
		
		return selectionMade;
	} 

	public final void toggleSelect(int which, boolean hasClickHandler)
	{
        boolean selectionChanged = false;
        if (which >= items.size())
        	TaskerLog.logWarn(TAG, "toggleSelect: bad index: " + which + ", only " + items.size() + " items");
        else
        {
			ListItem item = (ListItem)items.get(which);
			// Flips the item's state; the adapter is notified only when the called method reports
			// a change, which requires an in-range index.
			if (item.isSelected())
			{
				selectionChanged = deselectItem(which);
			}
			else
			{
				selectionChanged = selectItem(which);
			}
        }

		if (selectionChanged)
			notifyAdapterChanged();
	}

	public final void notifyAdapterChanged()
	{
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}

	public final void invalidateAdapter()
	{
		if (adapter != null)
			adapter.notifyDataSetInvalidated();
	}

	public final boolean deselectItem(int which)
	{
		boolean selectionChanged = false;
		if (which >= items.size())
			TaskerLog.logWarn(TAG, "deselect: bad index: " + which + ", only " + items.size() + " items");
		else
		{
			((ListItem)items.get(which)).deselect();	
			selectionChanged = true;
		}
		return selectionChanged;
	} 

	public final void addNewItem()
	{
		// Subclasses decide what a blank item looks like through createItem.
		ListItem firstItem = createItem();
		items.add(firstItem);
		dirty = true;
	}

	public final int getItemCount() { return items.size(); }
	
	public final void setItems(List listContents)
	{
		// A null list is ignored, so items never becomes null here; the given list is used
		// directly, not copied.
		if (listContents != null)
		{
			items = listContents;
			dirty = true;
		}
	}

	public final void deselectAll() 
	{
		for (ListItem item : (List<ListItem>)items)
			item.deselect();
	}

	public final void moveItem(int from, int to)
	{
		int count = items.size();
		// Both indices must be below the count, and equal indices change nothing and leave dirty
		// as it is. Removing and then inserting at to puts the item at final position to, e.g.
		// moving 0 to 2 in [a, b, c] gives [b, c, a].
		if (from > count-1) 
			TaskerLog.logError(TAG, "moveItem: from too large (" + from + "/" + count + ")");
		else if (to > count-1)
			TaskerLog.logError(TAG, "moveAction: to too large (" + to + "/" + count + ")");
		else if (from != to)
		{
			ListItem item = (ListItem)items.remove(from);
			items.add(to, item);
			dirty = true;
		}
	}

	public final void setItemIcon(PackageManager pm, int which, IconSource iconSource)
	{
		ListItem satItem = getItem(which);
		// A null source clears the icon: the item's icon is reset in place, or a new empty
		// IconSource is set if it had none.
		if (iconSource == null)
		{
			IconSource iSource = satItem.getIcon();
			if (iSource == null)
			{
				TaskerLog.logError(TAG, "handleIconSelect: index " + which + ": no item icon");
				satItem.setIcon(new IconSource());
			}
			else
				iSource.reset();
		}
		else
		{	

			satItem.setIcon(iconSource);
			// For an app component icon, the item is also labelled with the component's name and
			// given an action built from its package and activity names, but only when a label can
			// be found.
			if (iconSource.isComponentIcon())
			{
				// label the item and give it a launch action for the component
				String packageName = iconSource.getPackage();
				String activityName = iconSource.getActivity();
				String componentLabelStr = 
					AppInfo.getComponentLabel(pm, new ComponentName(packageName, activityName));
				
				if (componentLabelStr != null)
				{
					satItem.setLabel(componentLabelStr);
					TaskAction action = new TaskAction(20);
					action.setIntentArg(
							0,
							packageName,
							activityName,
							componentLabelStr);
					action.setStringArg(1, "");
					action.setBoolArg(2, false);
					satItem.setAction(action);
				}
			}
		}
		invalidateAdapter();
	}

	public final List getItems() { return items; }

	public final void setItemAction(ProfileDataSource profileDataSource, PackageManager pm, int which, TaskAction passedAction, boolean setAppIcon)
	{
		if (passedAction != null)
		{
			ListItem loItem = getItem(which);
			loItem.setAction(passedAction);
			// do we have any args?
			if (passedAction.getArgCount() > 0)
			{
				// Actions whose first argument is an app give the item that app's label and, when
				// setAppIcon is set, its component icon.
				if (ActionSpecs.hasTypeTwoArg(passedAction, 0))
				{
					// if it is a type with a package arg, set the description based on arg
					AppArg app = passedAction.getPackageArg(0);
					if (setAppIcon)
					{
						IconSource iSource = new IconSource();
						iSource.setComponent(app.getPackageName(), app.getClassName()); 
						loItem.setIcon(iSource);
					}
					String itemStr = AppInfo.getPackageLabel(pm, app.getPackageName()); 
					if (itemStr != null)
						loItem.setLabel(itemStr);
				}
				else if (ActionSpecs.isMediaCommand(passedAction, 0))
				{
					// might have been a call to a task
					String taskName = passedAction.getStringArg(0).getValue();
					// Names beginning with % are variables, so no task lookup or labelling happens
					// for them.
					if (!taskName.startsWith("%"))  // ignore variables
					{
						// The task's icon is copied only when the item has no icon set and the
						// task's icon is not empty; the label is set only when the item has none.
						if (!loItem.hasIconSet() && profileDataSource.hasTask(taskName))
						{
							Task t = profileDataSource.getTask(taskName);
							if (!t.getIcon().isEmpty())
								loItem.setIcon(t.getIcon());
						}
						if (TextUtils.isEmpty(loItem.getLabel()))
							loItem.setLabel(taskName);
					}
				}
			}
			invalidateAdapter();
		}
	}

	public final int getSelectedCount()
	{
		int selCount = 0;
		for (ListItem item: (List<ListItem>)items)
			if (item.isSelected())
				selCount++;
		return selCount;
	}

	private String getSelectedLabels()
	{
		StringBuilder labelsBuilder = new StringBuilder();
		for (ListItem item: (List<ListItem>)items)
		{
			// Selected items without a label are skipped, so the result can hold fewer entries
			// than getSelectedCount.
			if (item.isSelected() && item.hasLabel())
			{
				if (labelsBuilder.length() > 0)
					labelsBuilder.append(',');
				labelsBuilder.append(item.getLabel());
			}
		}
		return labelsBuilder.toString();
	}
	
	@Override
	public String getDisplayName(Context context)
	{
		return getSelectedLabels();
	}	
	
	public final void fireItemEvent(ElementCallback source, EventType eventType, int itemIndex)
	{
		ListItem item = (ListItem)items.get(itemIndex);
		// Only ItemClick and ItemSelected run the item's action; other item events fire with no
		// actions but still set the variables.
		TaskAction [] actions = 
			(eventType == EventType.ItemClick || eventType == EventType.ItemSelected) &&
			item.hasAction() ? 
			new TaskAction [] {item.getAction()} :
			new TaskAction [0];  // empty
		
		StringBuilder selIndicesStrb = new StringBuilder();
		for (Integer i: (List<Integer>)getSelectedIndices())
		{
			if (selIndicesStrb.length() > 0)
				selIndicesStrb.append(',');
			selIndicesStrb.append(i.intValue());
		}
		String selIndicesStr = selIndicesStrb.toString();

		String selLabelsStr = getSelectedLabels();
		
		// %tap_index is 1-based, matching the selection indices.
		NameValuePair index = new NameValuePair("%tap_index", itemIndex + 1);
		NameValuePair tapItemLabel = new NameValuePair("%tap_label", item.hasLabel() ? item.getLabel() : null);
		// Empty selection strings become null values rather than empty strings.
		NameValuePair selIndicesVar = new NameValuePair("%select_indices", selIndicesStr.length() != 0 ? selIndicesStr : null);
		NameValuePair selLabelsVar = new NameValuePair("%select_labels", selLabelsStr.length() != 0 ? selLabelsStr : null);  
		
		// ItemSelected only gets the tapped item's vars, other events also get the selection
		NameValuePair [] varsToHash =
			eventType == EventType.ItemSelected ? 
				new NameValuePair [] {index, tapItemLabel} : 
				new NameValuePair [] {index, tapItemLabel, selIndicesVar, selLabelsVar}; 
		
		fireEvent(source, eventType, actions, varsToHash);
	} 
}
