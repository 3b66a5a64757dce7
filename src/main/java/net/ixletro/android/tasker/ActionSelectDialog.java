package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Picks an action by category and name, or by typing part of its name. getSelected gives the
 * picked code, or the preselected one; the dialog closes on a pick.
 */
public final class ActionSelectDialog extends CodeSelectDialog
{
	private int selected = -1;
	private int shownCategory = -1;
	private final List codeNames = new ArrayList();

	public ActionSelectDialog(Activity activity)
	{
		super(activity, ActionCategory.Action);
		BundleUtil2.scan(activity, ActionCategory.Action);
		ActionSpecs.buildGroupLists(activity);
		categoryAdapter = new CodeSelectAdapter2(this);
		codeAdapter = new ArrayAdapter(activity, android.R.layout.simple_list_item_1, codeNames);
		listView.setOnItemClickListener(this);
	}

	// showCategories opens at the category list; forRun asks for an action to run at once,
	// which any available action can be
	public final void configure(boolean showCategories, boolean forRun)
	{
		setMode(showCategories, -1);
	}

	public final void configureWithCategory(boolean showCategories, boolean forRun, int category)
	{
		setMode(showCategories, category);
	}

	public final void setSelected(int code)
	{
		selected = code;
	}

	public final int getSelected()
	{
		return selected;
	}

	@Override
	public final int getTitleId()
	{
		return 1033;
	}

	@Override
	public final int getHintId(int category)
	{
		// the plugin category gets its own hint
		return category != 80 ? 1355 : 1663;
	}

	// available actions whose names hold the text, any case
	@Override
	public final List loadList(String text)
	{
		List names = new ArrayList();
		String[] all = ActionSpecs.getAllNames();
		for (int i = 0; i < all.length; i++)
		{
			int code = ActionSpecs.codeFromName(all[i]);
			if (code != -1 && ActionSpecs.isAvailable(code) && all[i].toLowerCase().contains(text.toLowerCase()))
				names.add(all[i]);
		}
		return names;
	}

	// null lists the shown category again
	@Override
	public final void setItems(List names)
	{
		codeNames.clear();
		if (names != null)
			codeNames.addAll(names);
		else if (shownCategory == 80)
			codeNames.addAll(Arrays.asList(BundleUtil2.getPluginNames(ActionCategory.Action)));
		else if (shownCategory != -1)
		{
			String[] all = ActionSpecs.getAllNames();
			for (int i = 0; i < all.length; i++)
			{
				int code = ActionSpecs.codeFromName(all[i]);
				if (code != -1 && ActionSpecs.getGroup(code) == shownCategory && ActionSpecs.isAvailable(code))
					codeNames.add(all[i]);
			}
		}
		((ArrayAdapter) codeAdapter).notifyDataSetChanged();
	}

	@Override
	public final int lookupCode(String name)
	{
		return ActionSpecs.codeFromName(name);
	}

	@Override
	public final void selectCode(int code)
	{
		selected = code;
		dismiss();
	}

	@Override
	public final void switchMode(boolean categories)
	{
		setMode(categories, shownCategory);
	}

	private void setMode(boolean categories, int category)
	{
		setCategoryMode(categories || category == -1);
		if (isCategoryMode())
		{
			listView.setAdapter(categoryAdapter);
			onCategoriesShown();
			return;
		}
		shownCategory = category;
		if (!isFiltering())
			setItems(null);
		listView.setAdapter(codeAdapter);
		setHeading(ActionSpecs.getGroupName(activity.getResources(), category));
	}

	@Override
	public final void onItemClick(AdapterView parent, View view, int position, long id)
	{
		if (isCategoryMode())
			setMode(false, ActionSpecs.getGroupCode(position));
		else
		{
			int code = ActionSpecs.codeFromName((String) codeNames.get(position));
			if (code != -1)
				selectCode(code);
		}
	}

	@Override
	public final void onBackPressed()
	{
		if (isCategoryMode() || isFiltering())
			super.onBackPressed();
		else
			setMode(true, -1);
	}
}
