/*
 * Edits one scene element, or a scene's own properties, across action-bar tabs and returns the
 * edited element packed under "el" with RESULT_OK. The element and its scene arrive as packed
 * bundles, from saved state first and otherwise from the launching intent. Tab 0 holds the
 * argument rows. An optional list-items tab and an optional tab for the element's background
 * follow it, then one tab per enabled event, each with a task editor and sometimes an event
 * filter. Leaving a tab validates and writes that tab's widgets back into the element, and
 * tabsReady, pendingTab and previousTab let a refused change snap the tab bar back. selectedArg
 * links each launched editor to the row its result updates.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

/**
 * Works on an in-memory copy of the element. Nothing reaches the caller until saveAndExit packs it
 * into the result, so finishing by any other path drops the edits.
 */
public class SceneEditElement extends HasArgsEdit implements ActionBar.TabListener, View.OnClickListener,
		AdapterView.OnItemSelectedListener, ElementDropListener
{
    /**
     * Request codes passed to startActivityForResult. onActivityResult tells the answers apart by
     * these values, after first giving MacroEditView any request it claims.
     */
    private static final int ACTIVITY_CHOOSE_FILE = 7;
	private static final int ACTIVITY_MACROEDITOR = 3;
    private static final int REQ_SCENE = 2;
    private static final int ACTION_ADD = 4;
    private static final int ACTION_EDIT = 5;
    private static final int DOODLE = 51;
    private static final int CHOOSE_STARTICON = 50;

	ListView listBuilder;
    /**
     * The element being edited. It is replaced outright when a doodle edit returns, so do not hold
     * separate references to it across activity results.
     */
    SceneElementBase element;
	/**
	 * The element's scene, used for element names, orientation, duplicate-name checks and, for a
	 * properties element, the geometry written back by saveGeometry.
	 */
	Scene scene;
	/**
	 * Drag-and-drop helper for list items, attached in onCreate and released in onDestroy.
	 */
	ContextInfo dragHelper;

    /**
     * Bit set from the launching intent or saved state and kept across restarts. Bit 8 suppresses
     * the event tabs, bit 0x10 the list-items tab, and bits 4 and 0x20 hide argument row 0.
     */
    private int flags = 0;

    /**
     * False while rebuildTabs removes and re-adds tabs, so the tab callbacks fired by that rebuild
     * neither save nor switch content.
     */
    boolean tabsReady = false;
    boolean argsReady = false;
    
    /**
     * Index of the tab whose content is shown. It is saved as "curtab" and reselected by
     * rebuildTabs.
     */
    private int currentTab = 0;
    /**
     * pendingTab is the tab being left when onTabSelected runs, because onTabUnselected records it
     * first. previousTab is the tab before that, restored when a change is refused.
     */
    private int pendingTab = 0, previousTab = 0;

	private ImageView addButton;
	protected ImageView reselectButton;
    private View bottomRow;
    protected EditText filterEditText;
    /**
     * Name at load time, so validation accepts an unchanged name even though the scene already
     * contains an element with that name.
     */
    private String originalName;
    private MacroEditView taskEditView;

	private ScrollView contentScroller;
    private MyScrollView otherContentScroller;
	private LinearLayout contentLayout, eventFilterLayout;
    private TextView filterHeader;

    /**
     * Geometry editor and its label row. Both are created only outside simple mode and stay null
     * otherwise, so each use is null-checked.
     */
    private GeomEditView geomEditView = null;
	private View otherContainer;
    private ViewGroup labelRow = null;

	/**
	 * Widgets of the currently inflated event-filter layout. They are looked up again each time
	 * showTab inflates a filter and are read back by saveFilterValues.
	 */
	private Spinner filterSpinner;
	private CheckBox blockCheckBox;
	private EditText matchEditText;

	/**
	 * Value shown for a slider position. For argument 3 of a text-type element the display is 100
	 * lower, so a stored 130 reads as 30. Other arguments pass through unchanged.
	 */
	private static int adjustValue(SceneElementBase el, int argIndex, int v)
	{
		if (SceneElementBase.isTextType(el.getType()) && argIndex == 3) v -= 100;
		return v;
	}

    /**
     * Hides argument row 0 on the background and list-items tabs and shows it on any other tab.
     */
    private void updateHelpRow(int tabTab)
    {
        argRows[0].setVisibility((isFilterTab(tabTab) || isEventTab(tabTab)) ? View.GONE : View.VISIBLE);
    }

	/**
	 * Switches the content area to the given tab. For an event tab it loads the task editor and
	 * the filter widgets. For the list-items tab it shows the list builder. Otherwise it rebuilds
	 * the argument rows. taskInArg is a task restored from saved state, or null to use the one
	 * stored on the element.
	 */
	private void showTab(int tabIndex, Task taskInArg)
	{
        boolean showEventsRow = false;
		boolean showTaskEdit = true;
		boolean showFilterRow = false;
        boolean showContentLayout = false;

        currentTab = tabIndex;

		if (isArgTab(tabIndex))
		{
			// Event index behind this tab. Disabled events have no tab, so tab order and event
			// order can differ.
			int tabArgIndex = tabToArgIndex(tabIndex);

			// Resets the task editor with a listener bound to this tab index before any task is
			// set.
			taskEditView.init(this, new TaskEditListener(this, tabIndex), 1254, 2);

			// Offers the event's argument names as variables, and the scene and element names for
			// scene-related actions.
			taskEditView.setRelevantVariableNames(element.getEventArgNames(tabArgIndex));
			taskEditView.setEditingSceneData(scene.getName(), scene.getElementNames(-1));

			int argTaskId = element.getTaskAt(tabArgIndex);
			Task task = taskInArg;

			// start a new task if there's none to work with
			if (task == null)
			{
                // An event with no task gets a fresh one. A stored id missing from the store
                // raises a warning and also gets a fresh one. A stored id that exists leaves task
                // null, and setTask receives that id.
                if (argTaskId == -1)
                    task = DataStore.newTask();
				else if (!DataStore.getForEditing(this).hasTaskId(argTaskId))
				{
					FileUtil.showWarning(this, 1589, new Object[0]);
					task = DataStore.newTask();
				}
			}
			else
                argTaskId = task.getId();

			taskEditView.setTask(task, argTaskId);

			// filter row?
			int filterArg = tabToArgIndex(tabIndex);

			// Only events that take a filter get the filter row. Its widgets are rebuilt below
			// from the filter stored at this event index.
			if (element.hasFilterFor(element.getEvents()[filterArg]))
			{
				showFilterRow = true;
				EventFilter ef = element.getFilter(filterArg);

				Class efc = ef.getClass();

                // blank, leftover filter layout
                eventFilterLayout.removeAllViews();

                // Inflating into eventFilterLayout adds the views to the window, which is why the
                // findViewById calls below find them.
                final LayoutInflater l = getLayoutInflater();
				if (efc == StrokeFilter.class)
				{
					final StrokeFilter sf = (StrokeFilter)ef;

                    l.inflate(R.layout.scene_edit_element_event_filter_stroke, eventFilterLayout);

                    FileUtil.setLabelText(this, R.id.pl_event_filter_spinner, 1025);
                    FileUtil.setLabelText(this, R.id.pl_event_filter_edittext, 1977);

                    filterSpinner = (Spinner)findViewById(R.id.spinner_filter);
                    filterSpinner.setAdapter(FileUtil.makeStringAdapter(this, StrokeFilter.getDirectionNames(getResources())));

					// The stored direction index selects the spinner entry without animation.
					// saveFilterValues maps the position back through StrokeDirection.values().
					filterSpinner.setSelection(sf.getDirectionIndex(), false);

                    matchEditText = (EditText)findViewById(R.id.edittext_match);
					// The minimum stroke length is edited as digits only.
					matchEditText.setText(String.valueOf(sf.getMinLength()));
					matchEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
				}
				else if (efc == LinkClickFilter.class)
				{
					LinkClickFilter lcf = (LinkClickFilter)ef;

                    l.inflate(R.layout.scene_edit_element_event_filter_link_click, eventFilterLayout);

					// Link-click and the other event using this filter get different labels for
					// the same match field.
					if (element.getEvents()[filterArg] == EventType.LinkClick)
						FileUtil.setLabelText(this, R.id.pl_event_filter_edittext, 448);
					else
						FileUtil.setLabelText(this, R.id.pl_event_filter_edittext, 973);

					FileUtil.setLabelText(this, R.id.pl_event_filter_checkbox, 1580);

                    blockCheckBox = (CheckBox)findViewById(R.id.checkbox_block);
                    matchEditText = (EditText)findViewById(R.id.edittext_match);

					blockCheckBox.setChecked(lcf.isStopEvent());
					// An unset URL match shows as an empty field, which saves back as an empty
					// match.
					matchEditText.setText(lcf.hasUrlMatch() ? lcf.getUrlMatch() : "");
				}
			}

			UsageCounter.showTip(this, 1241);
		}
        else if (isEventTab(tabIndex))
        {
            // The list-items tab has no task editor. It shows the list builder, its add button and
            // the bottom button row.
            updateSubtitle();
            updateListBuilder();

            showEventsRow = true;
            showTaskEdit = false;
        }
        else
        {
            // On the properties and background tabs the argument rows are rebuilt from
            // currentElement(), which depends on currentTab set above.
            updateSubtitle();
            setUpArgs();

            updateHelpRow(tabIndex);

            showTaskEdit = false;
            showContentLayout = true;
        }

        // contentLayout and taskEditView use INVISIBLE rather than GONE when hidden, while the
        // filter and list-builder views collapse with GONE.
        contentLayout.setVisibility(showContentLayout ? View.VISIBLE : View.INVISIBLE);
        taskEditView.setVisibility(showTaskEdit ? View.VISIBLE : View.INVISIBLE);

        eventFilterLayout.setVisibility(showFilterRow ? View.VISIBLE : View.GONE);
        filterHeader.setVisibility(showFilterRow ? View.VISIBLE : View.GONE);

        otherContainer.setVisibility(showEventsRow ? View.VISIBLE : View.GONE);
        addButton.setVisibility(showEventsRow ? View.VISIBLE : View.GONE);
        bottomRow.setVisibility(showEventsRow ? View.VISIBLE : View.GONE);

		updateReselectButton(tabIndex);
	}

	/**
	 * The tab must exist before updateTabTitle looks it up at idx, so the title is set right after
	 * the tab is added.
	 */
	private void addTab(ActionBar al, int idx)
	{
		al.addTab(al.newTab().setTabListener(this));
		updateTabTitle(idx);
	}

	// launches the action editor for a list item's action
	static void editItemAction(SceneEditElement element, int actionCode, TaskAction action)
	{
		Intent intent = new Intent(element, ActionEdit.class);
		intent.putExtra("raf", RunMode.None.toString());
		intent.putExtra("actioncode", actionCode);
		intent.putExtra("noa", 1);

		DataStore source = DataStore.getForEditing(element);

		intent.putExtra("sc", element.scene.getName());
		intent.putStringArrayListExtra("el", element.scene.getElementNames(-1));

		VariableStore.putVarNamesExtra(element, source, null, intent,
				element.element.buildEventArgNames(EventType.ItemSelected));

		if (action != null)
		{
			// An action with code 1000 or above that BundleUtil2 reports as not installed shows an
			// error, and the editor is not opened.
			if (action.getCode() >= 1000 && !BundleUtil2.isInstalled(ActionCategory.Action, action.getCode()))
			{
				FileUtil.showError(element, 372, new Object[0]);
				return;
			}
			intent.putExtra("aci", action.pack(0).toBundle());
		}

		// The edited action comes back to onActivityResult under ACTION_EDIT and is stored on the
		// list item at selectedArg.
		element.startActivityForResult(intent, ACTION_EDIT);
	}

    private void updateSubtitle()
	{
		// A properties element has no useful name of its own, so the scene name is shown instead.
		getActionBar().setSubtitle(
            element.getType() == ElementType.PROPERTIES ? scene.getName() : element.getName());
    }

    /**
     * Shows the list builder on the list-items tab, or on the properties tab when the variable
     * source is Manual, but only for elements with list items. An empty list hides it. In other
     * cases its visibility is left as it was.
     */
    private void updateListBuilder()
    {
        int currentTab = this.currentTab;
        boolean showEvents =
            element.hasListItems() &&
                    (isEventTab(currentTab) ||
                     (isPropertiesTab(currentTab) && getVariableMode() == SourceMode.Manual));

        if (showEvents) {
            UiHelper.setTextSize(listBuilder, FileUtil.smallTextSize(55));

            int elementCount = element.asListElement().getItemCount();
            listBuilder.setVisibility(elementCount > 0 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Commits the editor's task when it has actions and records its id on the event. An empty task
     * stores -1 and its unnamed entry is deleted. A task the event previously pointed to is also
     * deleted when it is unnamed and is no longer the one in use.
     */
    private void saveTabTask(int tabIndex)
	{
		// save task in UI view and update database
		final Task task = taskEditView.getTask();
		final int tabArgIndex = tabToArgIndex(tabIndex);

		int taskId = -1;
		if (task.getActionCount() > 0)
		{
			taskEditView.commitTask(-1);
			taskId = taskEditView.getTaskId();
		}
		else
			removeUnusedTask(task.getId());

		int currentArgTaskId = element.getTaskAt(tabArgIndex);

		if (currentArgTaskId != -1)
		{
			if (taskId != currentArgTaskId)
				removeUnusedTask(currentArgTaskId);
		}
			
		element.setTaskId(tabArgIndex, taskId);
	}

	/**
	 * Deletes a stored task only when its id is not temporary, the store has it, and it is
	 * unnamed. Named tasks are shared and are kept.
	 */
	private void removeUnusedTask(int taskId)
	{
		if (!DataStore.isTempId(taskId))
		{
			DataStore ds = DataStore.loadPassive(this);
			if (ds.hasTaskId(taskId))
			{
				if (!ds.getTask(taskId).isNamed())
					ds.deleteTask(taskId);
			}
		}
	}

	private void updateReselectButton(int tabIndexTab)
	{
		reselectButton.setVisibility(isArgTab(tabIndexTab) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Decides whether an event gets a tab. Rules: the properties key event is off while keys are
	 * blocked. Icon-click needs an activity with hasUdc. Item-selected needs an activity with
	 * non-empty argument 7. A text element's stroke event is off in Scroll mode.
	 */
	private boolean isArgEnabled(int argIndexTab)
	{
		boolean enabled = true;

		if (element.isProperties())
		{
			PropertiesElement p = element.asProperties();

			if (argIndexTab == element.indexOfEvent(EventType.Key) && p.isKeyBlocked())
				enabled = false;
		
			if (argIndexTab == element.indexOfEvent(EventType.IconClick) && (!p.isActivity() || !p.hasUdc()))
				enabled = false;

			if (argIndexTab == element.indexOfEvent(EventType.ItemSelected) && (!p.isActivity() || p.getParamValue(7).length() == 0))
				enabled = false;
		}

		if (element.getType() == ElementType.TEXT &&
			argIndexTab == element.indexOfEvent(EventType.Stroke) &&
			((TextElement)element).getSquashMode() == ScrollMode.Scroll)
			enabled = false;

        // hide event args whose task id is -936
        if (element.hasTaskAt(argIndexTab) && element.getTaskAt(argIndexTab) == -936)
            enabled = false;

		return enabled;
	}

	/**
	 * Maps a tab position to an event index. It skips the fixed leading tabs, then counts enabled
	 * events until the remainder is used up. Example: background and list-items tabs present gives
	 * first arg tab 3. Tab 4 leaves 1. Event 0 enabled leaves 0, event 1 disabled is skipped,
	 * event 2 enabled goes below 0, so the result is 2.
	 */
	private int tabToArgIndex(int tabIndex)
	{
		// first determine index of the first arg tab
		int firstArgTab = (element.usesTextAppearance() ? 1 : 0) + 1;
		if (hasEventFilterRow())
			firstArgTab++;

		int argIndex = tabIndex - firstArgTab;

		int idx = 0;
		for (; idx < element.getEventCount(); idx++)
		{
			if (isArgEnabled(idx))
			{
				if (--argIndex < 0)
					break;
			}
		}

		// If the tab is past every enabled event, the loop finishes and the event count is
		// returned.
		return idx;
	}

	/**
	 * Rebuilds the nine argument rows for the current element. Each row's buttons and check box
	 * route clicks to onClick. Outside simple mode the geometry editor and its label are added.
	 * argIsVariable is recomputed before refreshArgs fills the rows.
	 */
	private void setUpArgs()
	{
		argsReady = false;

		initArgs(9, 4095);

		for (int argIndex = 0; argIndex < 9; argIndex++)
		{
			argPlusButtons[argIndex].setOnClickListener(this);
			argMinusButtons[argIndex].setOnClickListener(this);
			argSelectButtons[argIndex].setOnClickListener(this);
			argIconButtons[argIndex].setOnClickListener(this);
			argChecks[argIndex].setOnClickListener(this);
		}
	
		// Only rows 1, 2 and 4 get a click handler on their value/variable mode button, and only
		// row 1 on its variable picker button.
		argModeButtons[1].setOnClickListener(this);
		argModeButtons[2].setOnClickListener(this);
		argModeButtons[4].setOnClickListener(this);

		if (element.isProperties())
		{
			// For a properties element, edits to the argument 7 text go to ItemsTextWatcher. That
			// same argument decides whether the item-selected event is enabled.
			argTexts[7].addTextChangedListener(new ItemsTextWatcher(this));
		}

		argVariableButtons[1].setOnClickListener(this);

        updateReselectButton(0);

        updateHelpRow(0);

        if (!isSimpleMode()) {
            LinearLayout parent = (LinearLayout)findViewById(R.id.arg_container);
            LinearLayout ll = (LinearLayout)
                    LayoutInflater.from(this).inflate(R.layout.arg_label_with_help, null);
            TextView tv = (TextView)ll.findViewById(R.id.label);
            ImageView btn = (ImageView)ll.findViewById(R.id.button_help);

            tv.setText(ResourceUtil.getString(this, 1822, new Object[0]));

            // The help button beside the geometry label is hidden for scene properties.
            if (currentElement().isProperties())
                btn.setVisibility(View.GONE);
            else {
                btn.setOnClickListener(new GeomHelpListener(this));
            }

            geomEditView = new GeomEditView(this);

            // A properties element edits the scene size without a position. Any other element
            // edits its own geometry. Both start in the scene's orientation.
            if (element.isProperties()) {
                geomEditView.setGeomFromScene(scene);
                geomEditView.setWantPosition(false);
            } else
                geomEditView.setGeomFromElement(currentElement());
            geomEditView.setUIFromOri(scene.getOrientation());
            geomEditView.setInitOri(scene.getOrientation());

            final float l = getResources().getDimension(R.dimen.args_edit_padding_left);
            final float r = getResources().getDimension(R.dimen.args_edit_padding_right);

            geomEditView.setPadding((int)l, 0, (int)r, 0);

            // Both views go in at child index 1, so the label added second ends up above the
            // geometry editor.
            parent.addView(geomEditView, 1);
            parent.addView(ll, 1);

            labelRow = ll;
        }

        SceneElementBase el = currentElement();
        for (int arg = 0; arg < el.getArgCount(); arg++)
            argIsVariable[arg] = el.getArgType(arg) == 0 && el.hasSeekBar(arg) && el.getParamInfo(arg).isVariable();

        refreshArgs(-1);

		// The spinner listener is attached only after every row has been filled.
		super.setSpinnerListener((AdapterView.OnItemSelectedListener) this, 9);
	}

	/**
	 * Copies the filter widgets back into the event's filter. It uses the widgets cached by
	 * showTab, so it must follow a showTab for the same tab. It returns true in every case.
	 */
	private boolean saveFilterValues(int tabIndexTab)
	{
		int argIndex = tabToArgIndex(tabIndexTab);

		if (element.hasFilterFor(element.getEvents()[argIndex]))
		{
			EventFilter ef = element.getFilter(argIndex);

			Class efc = ef.getClass();

			if (efc == StrokeFilter.class)
			{
				StrokeFilter sf = (StrokeFilter)ef;

				// The spinner positions map one-to-one onto StrokeDirection values. An empty or
				// non-numeric min length saves as 0.
				sf.setDirection(StrokeDirection.values()[filterSpinner.getSelectedItemPosition()]);
				sf.setMinLength(FileUtil.parseIntSafe(FileUtil.getText((TextView)matchEditText)));

				element.setFilter(argIndex, sf);
			}
			else if (efc == LinkClickFilter.class)
			{
				LinkClickFilter lcf = (LinkClickFilter)ef;
				lcf.setStopEvent(blockCheckBox.isChecked());
				lcf.setUrlMatch(FileUtil.getText((TextView)matchEditText));

				element.setFilter(argIndex, lcf);
			}
			else
				TaskerLog.logError("EE", "saveFilterValues: unhandled type");
		}

		return true;
	}

	/**
	 * Titles: properties and background tabs use fixed strings, the list-items tab uses the
	 * element summary, and event tabs use the event's label.
	 */
	final String updateTabTitle(int idx)
	{
		String title;

		if (isPropertiesTab(idx))
			title = ResourceUtil.getString(this, 1077, new Object[0]);
		else if (isFilterTab(idx))
			title = ResourceUtil.getString(this, 942, new Object[0]);
		else if (isEventTab(idx))
			title = element.getSummary(getResources());
		else
		{
			int argIndex = tabToArgIndex(idx);
			title = ResourceUtil.getString(this, element.getArgIndices()[argIndex], new Object[0]);
		}

		ActionBar al = getActionBar();

		// pad a short first tab title when there are few tabs
		if (element.isProperties() && al.getNavigationItemCount() < 3 &&
				idx == 0 && title.length() < 3)
			title = "     " + title + "     ";

		al.getTabAt(idx).setText(title);

		return title;
	}

    // rebuilds tabs
	final void rebuildTabs()
	{
		tabsReady = false;

		final ActionBar al = getActionBar();

        if(al.getNavigationItemCount() > 0)
            al.removeAllTabs();

		int tabRow = 0;

		addTab(al, tabRow++); // properties

		if (hasEventFilterRow())
			addTab(al, tabRow++); // events

		if (element.usesTextAppearance())
			addTab(al, tabRow++); // filter

		if ((flags & 8) == 0)
		{
			for (int idx = 0; idx < element.getEventCount(); idx++)
			{
				if (isArgEnabled(idx))
					addTab(al, tabRow++);
			}
		}
				
		// currentTab must still be a valid position after the rebuild. Callers change it only
		// through tab selection.
		al.setSelectedNavigationItem(currentTab);

		tabsReady = true;
	}

	/**
	 * Reads the geometry editor and writes the result into the scene for properties, or into the
	 * element otherwise. It does nothing outside simple mode's absence, that is, when no geometry
	 * editor was built.
	 */
	private void saveGeometry()
	{
		if (geomEditView != null) {
            geomEditView.readUi();

            if (element.isProperties()) {
                geomEditView.setSceneGeometry(scene);
            } else {
                geomEditView.setElementGeometry(element);
            }
        }
	}

	/**
	 * Any tab after the fixed tabs is an event tab, provided the element has events at all.
	 */
	private boolean isArgTab(int idx) {
        return !isPropertiesTab(idx) && !isEventTab(idx) && !isFilterTab(idx) && element.getEventCount() > 0; }

	/**
	 * Saves the open tab like a tab switch, then finalises the element and finishes with it under
	 * "el". It returns false and stays open when validation fails or the task editor refuses to
	 * leave.
	 */
	private boolean saveAndExit()
	{
		if (isArgTab(currentTab))
		{
			// On an event tab the filter and task are saved. On other tabs the rows are validated
			// before saveUiValues writes them.
			saveFilterValues(currentTab);
			if (!taskEditView.checkCanLeave(!taskEditView.getTask().isNamed()))
				return false;
			else
				saveTabTask(currentTab);
		}
		else
		{
			if (!validateUiValues())
				return false;

			saveUiValues();
		}

		saveGeometry();

		Intent i = new Intent();

		if (element.isSpinner())
		{
			SpinnerElement sp = (SpinnerElement)element;
			// A spinner with items but none selected gets its first item selected.
			if (sp.getItemCount() > 0 && sp.getSelectedCount() == 0)
				sp.selectItem(0);
		}
		else if (element.isProperties())
		{
			// A properties element also returns the scene size in both orientations under "gm".
			if (geomEditView != null)
				i.putExtra("gm",
						Scene.formatSize(
								geomEditView.getWidth(Orientation.Port),
								geomEditView.getHeight(Orientation.Port),
								geomEditView.getWidth(Orientation.Land),
								geomEditView.getHeight(Orientation.Land)));
		}
        else if (element.getType() == ElementType.PICKER)
        {
            // force a minumum size
            for (Orientation o : Orientation.values())
            {
                // Picker elements are raised to at least 40 in width and height in each
                // orientation.
                if (element.getLayoutWidth(o) < 40)
                    element.setLayoutWidth(o, 40);
                if (element.getLayoutHeight(o) < 40)
                    element.setLayoutHeight(o, 40);
            }
        }

		i.putExtra("el", element.pack(0).toBundle());
		setResult(RESULT_OK, i);

		finish();

		return true;
	}

	private static boolean isPropertiesTab(int idx) { return idx == 0; }

    /**
     * The list-items tab exists only for elements with list items and without flag bit 0x10. It is
     * dropped for lists and spinners fed from a non-Manual source, and for properties of a
     * non-activity scene.
     */
    private boolean hasEventFilterRow()
    {
        boolean has;

        if ((flags & 0x10) != 0 ||
            !element.hasListItems())
            has = false;
        else
            has = true;

        if (has && element != null)
        {
            if (element.isListOrSpinner() &&
                element.asVariableList().getSourceMode() != SourceMode.Manual)
                has = false;

            if (element.isProperties() && !element.asProperties().isActivity())
            {
                has = false;
            }
        }

        return has;
    }

    private boolean isEventTab(int tabIndexTab)
	{
		return hasEventFilterRow() && tabIndexTab == 1;
	}
		
	/**
	 * The background tab edits the element's background element with the same argument rows. Every
	 * row method reads and writes through this instead of element.
	 */
	final SceneElementBase currentElement()
	{
		return isFilterTab(currentTab) ? element.getBackground() : element;
	}

	/**
	 * The background tab directly follows properties, or the list-items tab when that tab exists.
	 */
	private boolean isFilterTab(int idx)
	{
		return
			element.usesTextAppearance() &&
				(hasEventFilterRow() ? 2 : 1) == idx;
	}

    // fix tabs, other row content panel etc to match element state
	private void syncTabs()
	{
        // Sets the list-builder controls for tab 1 before rebuilding, since the tab set may have
        // changed with the source mode.
        boolean show = hasEventFilterRow() && currentTab == 1;
        otherContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        addButton.setVisibility(show ? View.VISIBLE : View.GONE);
        bottomRow.setVisibility(show ? View.VISIBLE : View.GONE);

		rebuildTabs();
	}

	/**
	 * Loads argument values into the row widgets and sets which widgets each row shows. -1
	 * refreshes every row, hides the unused rows up to nine and marks the args ready. Any other
	 * value refreshes just that row, for changes that affect a single row.
	 */
	final void refreshArgs(int focusRow)
	{
		final SceneElementBase e = currentElement();
		int firstArg = 0, lastArg = e.getArgCount();

		if (focusRow != -1)
		{
			firstArg = focusRow;
			lastArg = firstArg + 1;
		}

		int argIndex;
		for (argIndex = firstArg; argIndex < lastArg; argIndex++)
		{
			String label = "";

			boolean doLabel = false, doFile = false, doBal = false,
					doText = false, doVariable = false, doImage = false,
					doKey = false, doNum = false, doSpin = false,
					doSeek = false, doCheck = false, allowBlank = false;

            if (argIndex < e.getArgCount())
			{
				// A shape's argument 2 gets a different label while spinner 1 holds any shape type
				// other than None.
				label = (e.isShape() && argIndex == 2 &&
						argSpinners[1].getSelectedItemPosition() != ShapeType.None.ordinal()) ?
							ResourceUtil.getString(this, 577, new Object[0]) :
							e.getParamName(getResources(), argIndex);

				doLabel = true;

				switch (e.getArgType(argIndex))
				{
					case 0: // number
					{
						ActionVariable av = e.getParamInfo(argIndex);

						// An unset number shows the element's default value.
						int value = av.hasValue() ? av.getInt() : e.getDefaultValue(argIndex);

						String[] items = e.getParamValues(getResources(), argIndex);

						if (items != null)
						{
							// spinner
							setSpinner(argIndex, items, value);
							
							doSpin = true;
						}
						else if (e.hasSeekBar(argIndex))
						{
							// seek
							doBal = e.hasSeekBar(argIndex) && (!isSimpleMode() || av.isVariable());

							if (argIsVariable[argIndex])
							{
								showVariableArg(av, argIndex);
								doText = true;
							}
							else
							{
								doNum = true;
						
								int max = e.getParamEnd(argIndex);
								int min = e.getParamStart(argIndex);

								// A shape's corner radius, argument 4, is capped by what its base
								// width and height allow.
								if (e.isShape() && argIndex == 4)
									max = ShapeModel.getMaxCorner(e.getBaseWidth(), e.getBaseHeight());

								if (value > max)
									value = max;

								if (value < min)
									value = min;

								// The seek bar runs from 0, so it is offset by the minimum.
								// Example: min 10, max 50 and stored 60 clamps to 50, giving bar
								// max 40 and progress 40. Integer.MIN_VALUE as the minimum means
								// no offset.
								argSeekBars[argIndex].setMax(min == Integer.MIN_VALUE ? max : max - min);
								argSeekBars[argIndex].setProgress(
										min == Integer.MIN_VALUE ? 
												value : 
												value - min);

								value = adjustValue(e, argIndex, value);

								// A text-edit's argument 8 at its top value shows a word instead
								// of the number.
								String s = (e.isType(ElementType.TEXTEDIT) && argIndex == 8 &&
												value == e.getParamEnd(8)) ? 
													ResourceUtil.getString(this, 1558, new Object[0]) :
														Integer.toString(value);

								argValues[argIndex].setText(s);
								
								doSeek = true;
							}
						}
						else
						{
							doText = true;

							// Numbers without a slider are typed into a single line of at most 10
							// characters.
							argTexts[argIndex].setLines(1);

							argTexts[argIndex].setFilters(new InputFilter[]{ new InputFilter.LengthFilter(10)});

                            String num = null;
                            if (av.hasValue())
                                num = av.getString();
                            else if (e.isType(ElementType.SLIDER)) {
                                if (argIndex == 2)
                                    num = String.valueOf(0);
                                else if (argIndex ==  3)
                                    num = String.valueOf(100);
                            }

							if (num == null)
								argTexts[argIndex].getText().clear();
							else
								argTexts[argIndex].setText(num);
										
							argTexts[argIndex].setHint(ResourceUtil.getString(this, 726, new Object[0]));
							argTexts[argIndex].setInputType(InputType.TYPE_CLASS_NUMBER);
						}

						break;
					}
					case 1: // text
					{
						boolean isFile = e.isWeb() && argIndex == 2;

						// The web element's argument 2 takes a file path while the mode spinner is
						// on File. Otherwise the parameter label picks the editor.
						final String textType = (isFile && getFileMode() == WebMode.File) ?
							"f" : e.getParamLabel(argIndex);

						String text = e.getParamText(argIndex).getValue();

						if (textType.equals("f"))
							doFile = true;
						else if (textType.equals("col"))
						{
							// single-character colour on an image arg: use the default colour
							if (text.length() == 1 && e.getType() == ElementType.IMAGE && argIndex == 3)
								text = ColorUtil2.toColorString(ColorUtil.getDefaultColour(this));
									
							doFile = doVariable = true;
						}
						else if (textType.equals("font"))
						{
							doFile = doVariable = true;
						}

						// Element names get capitalised words. Other text gets plain text, and
						// both have suggestions off.
						int inputType = textType.equals("sename") ?
								InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS |
								InputType.TYPE_TEXT_FLAG_CAP_WORDS :
								InputType.TYPE_CLASS_TEXT |
								InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

						if (e.wantsVariableSelect(argIndex, flags))
							doVariable = true;

						allowBlank = e.allowsBlank(argIndex);

						// Direct web content gets 12 lines. Other text uses the parameter end as
						// its line count, and more than one line enables multi-line input.
						int maxLines = isFile && getFileMode() == WebMode.Direct ? 12 : e.getParamEnd(argIndex); 
						if (maxLines > 1)
							inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;

						argTexts[argIndex].setInputType(inputType);
						super.setArgLines(argIndex, maxLines);

						argTexts[argIndex].setText(text);

						doText = true;

						break;
					}
					case 3: // boolean
					{
						NumberArg na = e.getParamSlot(argIndex);
						argChecks[argIndex].setChecked(na.isChecked());
						doCheck = true;

						break;
					}
					case 4: // icon
					{
						// Only image elements offer the mode button on an icon row.
						doBal = element.isType(ElementType.IMAGE);

						IconSource is = e.getParam(argIndex);

						if (showIconText(is, argIndex))
						{
							doVariable = true;
							doText = true;
						}
						else
						{
							doImage = true;

							// Doodle and image elements preview at their alpha or opacity. Other
							// elements show their element image.
							boolean shown = e.isType(ElementType.DOODLE) ?
									showScaledImage((ImageArgHolder)e, argIndex, (float)((DoodleElement)e).getAlpha()) :
									e.isType(ElementType.IMAGE) ?
											showScaledImage((ImageArgHolder)e, argIndex, (float)((ImageElement)e).getOpacity()) :
											showElementImage(e, argIndex);

							// A shown icon from a package gets the icon edit button. When nothing
							// can be shown, the value label is displayed instead.
							if (shown)
							{
								if (is.isPackage())
									doKey = true;
							}
							else
								doNum = true;
						}

						break;
					}
					case 6: // scene
					{
						setSceneArg(DataStore.getForEditing(this), argIndex, e.getElementScene(argIndex));

						doImage = true;
						// The scene row shows a picker button only for scene-host elements.
						doFile = e.isSceneHost();

						break;
					}
					default: TaskerLog.logError("EE", "setUIFromEvent: bad arg type");
				}
			}

			boolean showArgRow;

			// Row 0 is hidden under flag bit 4, or under bit 0x20 for a scene host.
			if (((flags & 4) != 0 || ((flags & 0x20) != 0 && element.isSceneHost())) && argIndex == 0)
				showArgRow = false;
			else if (e.isShape())
			{
				// Shape rows depend on other rows: argument 3 needs a fill type, and arguments 5
				// and 7 need a nonzero value in seek bars 4 and 6.
				showArgRow = !((argIndex == 3 && argSpinners[1].getSelectedItemPosition() == ShapeType.None.ordinal()) ||
					(argIndex == 5 && argSeekBars[4].getProgress() == 0) ||
					(argIndex == 7 && argSeekBars[6].getProgress() == 0));
			}
			// manual variables don't need value
			else if (e.isListOrSpinner() &&
					argIndex == e.asVariableList().getVariableArg() &&
                    e.asVariableList().getSourceMode() == SourceMode.Manual)
			{
				showArgRow = false;
			}
            else if (e.isProperties() && !e.asProperties().isActivity() && PropertiesElement.containsId(argIndex)) {
                showArgRow = false;
            }
            else
                showArgRow = true;

			// The blank-allowed hint goes only on rows that accept an empty value.
			if (doText)
				argTexts[argIndex].setHint(allowBlank ? ResourceUtil.getString(this, 726, new Object[0]) : "");

			if (isSimpleMode())
				doBal = false;

			argLabels[argIndex].setText(label);

			argModeButtons[argIndex].setVisibility(doBal ? View.VISIBLE : View.GONE);
			argPickerButtons[argIndex].setVisibility(doFile ? View.VISIBLE : View.GONE);
			argLabels[argIndex].setVisibility(doLabel ? View.VISIBLE : View.GONE);
			argTexts[argIndex].setVisibility(doText ? View.VISIBLE : View.GONE);
			argVariableButtons[argIndex].setVisibility(doVariable ? View.VISIBLE : View.GONE);
			argImages[argIndex].setVisibility(doImage ? View.VISIBLE : View.GONE);
			argIconButtons[argIndex].setVisibility(doKey ? View.VISIBLE : View.GONE);
			argValues[argIndex].setVisibility(doNum ? View.VISIBLE : View.GONE);
			argSpinners[argIndex].setVisibility(doSpin ? View.VISIBLE : View.GONE);
			argRows[argIndex].setVisibility(showArgRow ? View.VISIBLE : View.GONE);
			argSeekBars[argIndex].setVisibility(doSeek ? View.VISIBLE : View.GONE);
			argPlusButtons[argIndex].setVisibility(doSeek ? View.VISIBLE : View.GONE);
			argMinusButtons[argIndex].setVisibility(doSeek ? View.VISIBLE : View.GONE);
			argChecks[argIndex].setVisibility(doCheck ? View.VISIBLE : View.GONE);

			finishArgRow(argIndex);
		}

		if (focusRow == -1)
		{
			for (; argIndex < 9; argIndex++)
				argRows[argIndex].setVisibility(View.GONE);

			argsReady = true;
		}
	}

    /**
     * Web mode is the position of argument spinner 1, read as a WebMode ordinal.
     */
    private WebMode getFileMode() { return WebMode.values()[getSpinnerValue(1)]; }

	/**
	 * Writes the row widgets into currentElement() by argument type. Rows of other types are left
	 * untouched. Call it after validateUiValues, since it parses without reporting errors.
	 */
	private void saveUiValues()
	{
		SceneElementBase e = currentElement();

		for (int argIndex = 0; argIndex < e.getArgCount(); argIndex++)
		{
			switch (e.getArgType(argIndex))
			{
				case 0:
				{
					int value;

					if (e.getParamValues(getResources(), argIndex) != null)
						value = argSpinners[argIndex].getSelectedItemPosition();
					else if (e.hasSeekBar(argIndex))
					{
						if (argIsVariable[argIndex])
						{
							saveVariableArg(element, argIndex);
							// Integer.MAX_VALUE marks a variable argument, whose value
							// saveVariableArg has already stored, so setParamInt is skipped.
							value = Integer.MAX_VALUE;
						}
						else
						{
							// The stored value is progress plus the minimum. Example: min 10 and
							// progress 40 store 50.
							value = argSeekBars[argIndex].getProgress();
							int min = e.getParamStart(argIndex);
							if (min > Integer.MIN_VALUE)
								value += min;
						}
					}
					else
					{
						String vs = FileUtil.getText((TextView)argTexts[argIndex]);
						// An empty number field saves as 0.
						value = vs.length() == 0 ? 0 : FileUtil.parseInteger(vs);
					}

					if (value != Integer.MAX_VALUE)
						e.setParamInt(argIndex, value);

					break;
				}
				case 1:
				{
					e.setParamText(argIndex, FileUtil.getText((TextView)argTexts[argIndex]));

					break;
				}
				case 3:
				{
					e.setElementFlag(argIndex, argChecks[argIndex].isChecked());

					break;
				}
				case 4:
				{
					saveIconArg(element, argIndex);

					break;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Checks every row of currentElement() and then cross-row rules. It shows a message and
	 * returns false at the first problem, so the tab or the editor stays put.
	 */
	private boolean validateUiValues() {
        SceneElementBase e = currentElement();
        for (int argIndex = 0; argIndex < e.getArgCount(); argIndex++) {
            String argName = FileUtil.getText(argLabels[argIndex]) + " ";
            EditText argText = argTexts[argIndex];

            switch (e.getArgType(argIndex)) {
                case 0: {
                    int value = Integer.MAX_VALUE;

                    if (e.hasSeekBar(argIndex)) {
                        if (argIsVariable[argIndex]) {
                            if (!validateVariableArg(argIndex, argName))
                                return false;
                        } else {
                            value = argSeekBars[argIndex].getProgress();
                            int min = e.getParamStart(argIndex);
                            if (min > Integer.MIN_VALUE)
                                value += min;
                        }
                    } else {
                        // Spinner-backed numbers need no check.
                        if (e.getParamValues(getResources(), argIndex) != null)
                            break;

                        if (argText.length() == 0) {
                            FileUtil.showError(this, 837, new Object[]{argName});
                            return false;
                        }

                        Integer valInt =
                                FileUtil.parseInteger(FileUtil.getText((TextView) argText));

                        if (valInt == null) {
                            FileUtil.showToastText(this, argName + ":" + ResourceUtil.getString(this, 1066, new Object[0]), new Object[0]);
                            return false;
                        }

                        value = valInt;
                    }

                    // Range check against the parameter's start and end. Variable arguments keep
                    // the MAX_VALUE marker and skip it.
                    if (value != Integer.MAX_VALUE) {
                        int max = e.getParamEnd(argIndex);
                        int min = e.getParamStart(argIndex);
                        if (value < min) {
                            return FileUtil.showError(this, 408, new Object[]{argName, Integer.valueOf(min)});
                        } else if (value > max) {
                            return FileUtil.showError(this, 1102, new Object[]{argName, Integer.valueOf(max)});
                        }
                    }

                    break;
                }
                case 1: {
                    String text = FileUtil.getText((TextView) argText);
                    if (argText.length() == 0) {
                        // A blank field fails only when the argument disallows blanks and its row
                        // is showing, so hidden rows may stay empty.
                        if (!e.allowsBlank(argIndex) && argRows[argIndex].getVisibility() == View.VISIBLE) {
                            FileUtil.showError(this, 961, new Object[]{argName});
                            return false;
                        }

                        // ok to leave blank
                    } else if (e.isListOrSpinner() && argIndex == e.asVariableList().getVariableArg()) {
                        // variable: check name appropriate for type
                        final SourceMode sm = getVariableMode();
                        // Var and VarArray sources need a simple variable name that is not a
                        // reserved built-in. Other sources accept any text.
                        if (sm == SourceMode.VarArray ||
                                sm == SourceMode.Var) {
                            if (!VariableStore.isSimpleVarName(text)) {
                                FileUtil.showError(this, 1247, new Object[]{argName});
                                return false;
                            }
                            if (VariableStore.isBuiltinVar(text) && !VariableStore.isUsableName(text)) {
                                FileUtil.showError(this, 1781, new Object[]{argName});
                                return false;
                            }
                        }
                    } else {
                        String textMode = e.getParamLabel(argIndex);

                        if (textMode.equals("latlong")) {
                            if (LocationTask.parseCoordinates(text) == null) {
                                FileUtil.showToastText(this, ResourceUtil.getString(this, 1809, new Object[0]), new Object[]{argName, text});
                                return false;
                            }
                        } else if (textMode.equals("col")) {
                            // A colour can be a variable reference starting with "%", which must
                            // be a usable name, or a literal colour.
                            if (text.startsWith("%")) {
                                if (!VariableStore.isUsableName(text)) {
                                    FileUtil.showError(this, 615, new Object[]{argName});
                                    return false;
                                }
                            } else if (!ColorUtil2.isValidColour(text)) {
                                FileUtil.showToastText(this, ResourceUtil.getString(this, 1322, new Object[0]), new Object[]{argName});
                                return false;
                            }
                        } else if (textMode.equals("sename")) {
                            // check name not already used
                            if (!text.equals(originalName) && scene.getElementByName(text) != null) {
                                FileUtil.showError(this, 1911, new Object[]{text});
                                return false;
                            }
                        }
                    }

                    break;
                }
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                    break;
                default:
                    TaskerLog.logError("EE", "validateUIValues: bad arg type");
            }
        }

        // Cross-row rules: a slider's argument 3 must exceed argument 2, and argument 4 must lie
        // between them. A rect or oval with a fill needs arguments 2 and 3 to differ.
        switch (e.getType())
		{
			case SLIDER:
			{
				Integer arg2Val = FileUtil.parseInteger(FileUtil.getText((TextView)argTexts[2]));
				Integer arg3Val = FileUtil.parseInteger(FileUtil.getText((TextView)argTexts[3]));

				if (arg3Val <= arg2Val)
					return FileUtil.showError(this, 1488, new Object[0]);

				Integer progVal = FileUtil.parseInteger(FileUtil.getText((TextView)argTexts[4]));
				String progName = FileUtil.getText(argLabels[4]);
				if (progVal < arg2Val)
					return FileUtil.showError(this, 408, new Object[]{progName, arg2Val});
				else if (progVal > arg3Val)
					return FileUtil.showError(this, 1102, new Object[]{progName, arg3Val});

				break;
			}
			case RECT:
			case OVAL:
			{
				boolean needFill = ShapeType.values()[argSpinners[1].getSelectedItemPosition()] != ShapeType.None;

				if (!needFill)
					break;

				if (FileUtil.getText((TextView)argTexts[2]).equals(FileUtil.getText((TextView)argTexts[3])))
				{
					FileUtil.showError(this, 332, new Object[0]);
					return false;
				}
				
				break;
			}
			default: ;
		}

		return true;
	}

    /**
     * Properties elements behave as a Manual source. For lists and spinners the mode is the source
     * spinner's position read as a SourceMode ordinal.
     */
    private SourceMode getVariableMode()
    {
        return element.isProperties() ? SourceMode.Manual :
                SourceMode.values()[argSpinners[element.asVariableList().getSourceArg()].getSelectedItemPosition()];
    }

	private void showHelp()	{ HTMLView.show(this, element.getHelpPage(), -1, HtmlMode.Inform); }

	// shows an image element's picture fitted to the arg row at its alpha (0 to 255); false when it has none
	private boolean showScaledImage(ImageArgHolder holder, int argIndex, float alpha)
	{
		android.graphics.drawable.Drawable d = holder.getImageHolder().getDrawable(this);
		if (d == null)
			return false;
		argIcons[argIndex].setScaleType(ImageView.ScaleType.FIT_CENTER);
		argIcons[argIndex].setImageDrawable(d);
		argIcons[argIndex].setImageAlpha((int)alpha);
		return true;
	}

	/**
	 * Handles list-item drags on the list-items tab. A drop on the bin deletes the item and
	 * retitles tab 1, whose title is the element summary. A drop at a position moves the item
	 * there. idx -1 means neither and does nothing.
	 */
	@Override
	public final void onElementDropped(ElementDropType type, int idx)
	{
		ListElement le = element.asListElement();

		if (type == ElementDropType.DropBin)
		{
			le.deleteItem(dragHelper.getDraggedItem());
			le.refreshAdapter();
			updateListBuilder();
			updateTabTitle(1);
		}
		else if (idx != -1)
		{
			le.moveItem(dragHelper.getDraggedItem(), idx);
			le.refreshAdapter();
			updateListBuilder(); // reposition drop box
		}
	}

	@Override
	protected void onActivityResult(int req, int result, Intent data)
	{
		SceneElementBase e = currentElement();

		// Task-editor requests go to the task editor whatever the result code. Every other request
		// is ignored unless RESULT_OK.
		if (MacroEditView.handlesRequest(req))
			taskEditView.handleActivityResult(req, result, data);
		else if (result == RESULT_OK)
		{
            if (req == ACTIVITY_CHOOSE_FILE)
            {
                Bundle extras = data.getExtras();
                String path = extras.getString("path");
                onFileChosen(path, "f");
            }
            else if (req == DOODLE)
            {
                // The doodle editor returns a whole new element, which replaces element. Row 1 is
                // refreshed to show it.
                Bundle packed = data.getBundleExtra("doodle");
                element = new DoodleElement(new PackedData(packed));
                refreshArgs(1);
            }
            else if (req == ACTIVITY_MACROEDITOR)
            {
                // The external image editor wrote into pendingImage, set by editIcon, so the icon
                // at selectedArg now points to that file.
                IconSource is = e.getParam(selectedArg);
                is.setFilePath(pendingImage.getPath());
                refreshArgs(selectedArg);
            }
            else if (req == REQ_SCENE)
            {
                Bundle scBundle = data.getBundleExtra("sc");
                Scene sc = new Scene(new PackedData(scBundle));
                // Stores the returned scene on the row chosen in editScene and refreshes the
                // adapter and that row.
                e.setElementScene(selectedArg, sc);
                e.asListElement().refreshAdapter();
                refreshArgs(selectedArg);

                // A spinner takes its bounds, and both geometry sizes, from the scene. Any other
                // scene host takes only the width.
                if (element.isSpinner()) {
                    e.setSceneBounds(sc);

                    if (geomEditView != null) {
                        geomEditView.setWidthFromScene(sc);
                        geomEditView.setHeightFromScene(sc);
                    }
                } else if (element.isSceneHost()) {
                    e.setWidthFromScene(sc);

                    if (geomEditView != null)
                        geomEditView.setWidthFromScene(sc);
                }
            }
            else if (req == CHOOSE_STARTICON ||
                     req == ACTION_ADD)
            {
                // No icon in the result becomes an empty IconSource, which clears the icon.
                IconSource is = ImageSelect.iconFromResult(data);
                if (is == null)
                    is = new IconSource();

                // The start icon sets an argument, and properties rebuild their tabs afterwards.
                // ACTION_ADD sets the icon of list item selectedArg.
                if (req == CHOOSE_STARTICON) {
                    e.setElement(selectedArg, is);
                    refreshArgs(selectedArg);
                    if (element.isProperties())
                        rebuildTabs();
                }
                else
                    e.asListElement().setItemIcon(getPackageManager(), selectedArg, is);
            }
            else if (req == ACTION_EDIT)
            {
                final Bundle packedAction = data.getBundleExtra("actisss");
                if (packedAction == null)
                    TaskerLog.logError("EE", "oar: null action bundle");
                else
                {
                    TaskAction ta = new TaskAction(new PackedData(packedAction));
                    e.asListElement().setItemAction(
                            DataStore.getForEditing(this), getPackageManager(),
                            selectedArg, ta, true);
                }
            }
		}
	}

    /**
     * Back saves and exits. When validation fails, the editor stays open.
     */
    @Override
    public void onBackPressed() {
        saveAndExit();
    }

    /**
     * Dispatches clicks: help, new list item, reselect task, or the row controls, found by
     * matching the view against each row's widgets. Handlers that open another screen set
     * selectedArg first, so its result updates that row.
     */
    @Override
	public void onClick(View view)
	{
		final SceneElementBase e = currentElement();

		int vid = view.getId();

        if (vid == R.id.button_help)
            showHelp();
        else if (vid == R.id.button_list_builder_new)
        {
            ListElement le = (ListElement)currentElement();

            le.addNewItem();

            // A spinner whose first item was just added gets that item selected.
            if (le.isSpinner() && le.getSelectedCount() == 0)
                le.selectItem(0);

            le.refreshAdapter();
            updateListBuilder();
            // Scrolls to the bottom to show the new item, and retitles tab 1 because its summary
            // depends on the items.
            contentScroller.fullScroll(View.FOCUS_DOWN);
            updateTabTitle(1);
        }
        else if (vid == R.id.button_reselect)
		{
			// Reselect clears the editor's task only when the editor allows leaving the current
			// one.
			if (taskEditView.checkCanLeave(!taskEditView.getTask().isNamed()))
				taskEditView.setTask(null, -1);
		} else {
            for (int idx = 0; idx < e.getArgCount(); idx++)
            {
                if (view == argPickerButtons[idx]) {

                    final SceneElementBase e2 = currentElement();

                    String action = e2.getParamLabel(idx);

                    // The list source row opens a picker of source modes instead of a file or
                    // colour picker.
                    if (e2.isListOrSpinner() && idx == e2.asVariableList().getSourceArg()) {
                        ListPickerDialog.newInstanceWithTitleRes(this, new SourcePickListener(this, idx), 38)
                                .setItemNames(java.util.Arrays.asList(e2.getParamValues(getResources(), idx))).show(this);
                    } else if (e2.isWeb() && idx == 2 && getFileMode() == WebMode.File) {
                        selectedArg = idx;
                        pickFile(idx, SelectType.File, null);
                    } else if (action.equals("col")) {
                        selectedArg = idx;
                        ColorPicker.create(
                          this,
                          new ColourPickListener(this),
                          ColorUtil2.parseColor(FileUtil.getText((TextView) argTexts[selectedArg]))).
                            show(this);
                    } else if (action.equals("font")) {
                        selectedArg = idx;
                        pickFile(idx, SelectType.File, ".ttf");
                    }
                } else if (view == argChecks[idx]) {
                    if (e.isWeb() && idx == 3) {
                        // Checking web argument 3 in any mode but Direct shows a limited-count
                        // tip.
                        if (argChecks[idx].isChecked() && getFileMode() != WebMode.Direct)
                            UsageCounter.showTipLimited(this, 1, 1848, 1);
                    }
                } else if (view == argVariableButtons[idx]) {
                    selectedArg = idx;

                    VariableStore.focusEditText(argTexts[idx]);
                    // Icon and colour rows call pickVariable with 124 and false. Other rows use
                    // 234 and true.
                    if (e.getArgType(idx) == 4) {
                        pickVariable(124, false, e, null);
                    } else if (e.getParamLabel(idx).equals("col"))
                        pickVariable(124, false, e, null);
                    else
                        pickVariable(234, true, e, null);
                } else if (view == argModeButtons[idx]) {
                    // Switches the row between value and variable, redraws that row, then passes
                    // the toggled variable name on.
                    String variableName = toggleArgVariable(element, idx);
                    refreshArgs(idx);
                    afterArgVariableToggle(element, idx, variableName);
                } else if (view == argPlusButtons[idx]) {
                    // onProgressChanged does its work only when its last argument is true, so it
                    // is called directly to update the label after each step.
                    argSeekBars[idx].incrementProgressBy(1);
                    onProgressChanged(argSeekBars[idx], argSeekBars[idx].getProgress(), true);
                } else if (view == argMinusButtons[idx]) {
                    argSeekBars[idx].incrementProgressBy(-1);
                    onProgressChanged(argSeekBars[idx], argSeekBars[idx].getProgress(), true);
                } else if (view == argIconButtons[idx]) {
                    selectedArg = idx;
                    editIcon(e.getParam(idx).getUri(this));
                } else if (view == argSelectButtons[idx]) {
                    // The doodle picture opens the doodle editor. Icon rows open image selection,
                    // and scene rows open the scene editor with 13 as its flags.
                    if (e.isType(ElementType.DOODLE) && idx == 1) {
                        startActivityForResult(
                                DoodleEdit.createIntent((DoodleElement)e), DOODLE);
                    } else if (e.getArgType(idx) == 4)
                    {
                        selectedArg = idx;
                        startActivityForResult(
                                ImageSelect.createIntent(this, 255), CHOOSE_STARTICON);
                    } else if (e.getArgType(idx) == 6) {
                        editScene(idx, e.getElement(idx), 13);
                    }
                }
            }
        }
	}

	// A scene arg, such as a list's item layout, goes to the scene editor packed in "sc"; the
	// edited scene comes back the same way on REQ_SCENE.
	private void editScene(int argNo, SceneArg arg, int flags)
	{
		// An unset scene argument opens an empty scene.
		selectedArg = argNo;
		Scene sc = arg.isSet() ? arg.getScene() : new Scene();
		startActivityForResult(new Intent(this, SceneEdit.class)
				.putExtra("sc", sc.toStorable(0).toBundle()).putExtra("flags", flags), REQ_SCENE);
	}

	// The icon's image goes to an image editor, which saves its work into pendingImage; the
	// result comes back on ACTIVITY_MACROEDITOR.
	private void editIcon(Uri image)
	{
		// A new file name per edit, made from the current time in milliseconds, so earlier outputs
		// are not overwritten. onActivityResult reads this field when the edit returns.
		pendingImage = new File(getFilesDir(), "icon" + System.currentTimeMillis() + ".png");
		Intent edit = new Intent(Intent.ACTION_EDIT).setDataAndType(image, "image/*")
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(pendingImage))
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startActivityForResult(Intent.createChooser(edit, null), ACTIVITY_MACROEDITOR);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Setup order: restore or read the bundles, unpack element and scene, find the views,
		// build rows and tabs, then restore the open tab. Missing bundles log an error and finish
		// at once.
		super.createWithLayout(savedInstanceState, R.layout.scene_edit_element);

		ActionBar al = getActionBar();

        ActionBarMenus.setupActionBar(this, true);

		al.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	
		dragHelper = new ContextInfo();

        Bundle elBundle = null;
        Bundle scBundle = null;
        Bundle actionBundle = null;

        // Saved state wins over the intent, so edits survive recreation. The intent is used only
        // when no element was saved.
        if (savedInstanceState != null) {
            elBundle = savedInstanceState.getBundle("el");
            scBundle = savedInstanceState.getBundle("sc");
            flags = savedInstanceState.getInt("flags", 0);

            if (savedInstanceState.containsKey("task"))
                actionBundle = savedInstanceState.getBundle("task");
        }

        if (elBundle == null && getIntent() != null) {
            Intent i = getIntent();
            elBundle = i.getBundleExtra("el");
            scBundle = i.getBundleExtra("sc");
            flags = i.getIntExtra("flags", 0);
        }

		if (elBundle == null)
		{
			TaskerLog.logError("EE", "no element bundle");
			finish();
			return;
		}
		else
			element = SceneElementBase.fromPacked(new PackedData(elBundle));

        if (scBundle == null)
        {
            TaskerLog.logError("EE", "no element bundle");
            finish();
            return;
        }
        else
        {
            scene = new Scene(new PackedData(scBundle));
            // start in current screen orientation
            scene.setOrientationFromRotation(getResources().getConfiguration().orientation);
        }

        originalName = element.getName();

		if (element.getType() == ElementType.PROPERTIES)
			al.setTitle(ResourceUtil.getString(this, R.string.button_label_properties, new Object[0]));
		else
			al.setTitle(ResourceUtil.getString(this, 1057, new Object[0]));

        // Restores the open tab before rebuildTabs selects it.
        if (savedInstanceState != null)
            currentTab = savedInstanceState.getInt("curtab");

		listBuilder = (ListView)findViewById(R.id.list_builder);
		listBuilder.setCacheColorHint(0);

        bottomRow = findViewById(R.id.bottom_row_buttons);
		otherContainer = findViewById(R.id.other_content_container);

        listBuilder.setOnTouchListener(new ListBuilderTouchListener(this));

		// Only elements with list items get a builder adapter and an item click handler.
		if (element.hasListItems())
		{
			listBuilder.setAdapter(element.asListElement().createAdapter(
				this, dragHelper, DisplayMode.Build, null));

			ListAdapter lba = (ListAdapter)listBuilder.getAdapter();
			lba.setOnItemClickListener(new ListItemListener(this));
		}
        
		contentLayout = (LinearLayout) findViewById(R.id.content_layout);

		contentScroller = (ScrollView) findViewById(R.id.content_scroller);
        otherContentScroller = (MyScrollView) findViewById(R.id.other_content_scroller);

        setScroller(contentScroller);

        taskEditView = (MacroEditView)findViewById(R.id.task_edit_view);
        // Filter and task views start hidden until showTab sets visibility for the open tab.
        taskEditView.setVisibility(View.INVISIBLE);

        filterHeader = (TextView)findViewById(R.id.filter_header_text);
        filterHeader.setVisibility(View.INVISIBLE);
        filterHeader.setText(ResourceUtil.getString(this, 41, new Object[0]));

		eventFilterLayout = (LinearLayout)findViewById(R.id.event_filter_layout);
		eventFilterLayout.setVisibility(View.INVISIBLE);

		reselectButton = (ImageView)findViewById(R.id.button_reselect);
		reselectButton.setOnClickListener(this);
		UiHelper.setDescription(this, reselectButton, 618, true);

		addButton = (ImageView)findViewById(R.id.button_list_builder_new);
		addButton.setOnClickListener(this);
		UiHelper.setDescription(this, addButton, 231, true);

		// rebuildTabs, reached through syncTabs, selects currentTab while tabsReady is false, so
		// no tab content is switched. A restored session therefore calls showTab itself with the
		// saved task.
		setUpArgs();
		syncTabs();
		updateListBuilder();
			
		if (savedInstanceState != null)
		{
            Task actionTask = actionBundle == null ? null : new Task(new PackedData(actionBundle));
			showTab(currentTab, actionTask);
		}

		// The drag helper needs the list builder, the add button and the outer scroller, which are
		// set up above.
		dragHelper.setup(listBuilder, addButton, false, null, null, otherContentScroller, this);
		dragHelper.attach(this, listBuilder);

		if (element != null)
		{
			if (element.isSceneHost())
			{
				UsageCounter.showTipLimited(this, 0, 358, 2);
			}
		}

        updateSubtitle();
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		// Help item 109 is offered for elements but not for properties. onOptionsItemSelected
		// handles it.
		if (element != null && !element.isProperties())
			menu.add(Menu.NONE, 109, Menu.NONE,
						ResourceUtil.getString(this, R.string.help, new Object[0]) + ": " + 
								ResourceUtil.getString(this, SceneElementBase.labelResFor(element.getType()), new Object[0]));

		return super.finishOptionsMenu(menu, 363, -1);
	}

    /**
     * Releases the drag helper and task editor and drops view and model references. Code after
     * this must not touch any of them.
     */
    @Override
	public void onDestroy()
	{
		super.onDestroy();
		
		if (dragHelper != null)
		{
			dragHelper.release();
			dragHelper = null;
		}

		reselectButton = null;
		addButton = null;
        bottomRow = null;
		filterEditText = null;

		if (taskEditView != null)
		{
			taskEditView.release();
			taskEditView = null;
		}

        filterHeader = null;
		eventFilterLayout = null;
		contentScroller = null;
        otherContentScroller = null;
		contentLayout = null;

		listBuilder = null;
		otherContainer = null;
		blockCheckBox = null;
		matchEditText = null;
		filterSpinner = null;

        geomEditView = null;
        labelRow = null;

		element = null;
		scene = null;
	}

    /**
     * Reacts to argument spinners by element kind. Shapes redraw rows 2 and 3, since their label
     * and visibility depend on the type. Properties rebuild tabs. Lists switch source or selection
     * mode. Web pages refresh the path row. Text elements store the scroll mode and rebuild tabs.
     */
    @Override
	public void onItemSelected(AdapterView lv, View v, int position, long id)
	{
		SceneElementBase e = currentElement();

		if (e.isShape())
		{
			refreshArgs(2);
            refreshArgs(3);
		}
		else if (e.isProperties())
		{
			if (lv.equals(argSpinners[0]))
			{
				PropertiesElement p = e.asProperties();
				p.setDisplayType(position);

                // The display type controls which key rows apply, so each is redrawn.
                int[] argIndexes = PropertiesElement.getKeyIndices();
                for (int argIndex : argIndexes)
					refreshArgs(argIndex);
			}

            rebuildTabs();
		}
		else if (e.isListOrSpinner())
		{
			VariableListElement la = e.asVariableList();

			if (lv.equals(argSpinners[la.getSourceArg()]))
			{
				la.setSourceMode(SourceMode.values()[position]);
				// The source mode decides whether the list-items tab exists and whether the
				// variable row shows, so tabs and that row are rebuilt.
				syncTabs();
				refreshArgs(la.getVariableArg());
			}
			else if (lv.equals(argSpinners[3]))
			{
				e.asListElement2().setSelectionMode(SelectionMode.values()[position]);
			}
		}
		else if (e.isWeb())
		{
            // File and Direct modes check argument 3. Other modes uncheck it.
            switch (getFileMode())
            {
                case File:
                case Direct:
                    argChecks[3].setChecked(true);
                    break;
                default:
                    argChecks[3].setChecked(false);
                    break;
            }
            refreshArgs(2);
		}
		else if (e.getType() == ElementType.TEXT)
		{
			if (lv.equals(argSpinners[7]))
			{
				TextElement te = (TextElement)element;
				te.setSquashMode(ScrollMode.values()[position]);
                // Scroll mode disables the stroke event, so the tab set changes.
                rebuildTabs();
			}
		}
	}

    @Override
	public void onNothingSelected(AdapterView lv) { }

    /**
     * Home saves and exits. Item 6 finishes without a result, so edits are dropped. Other items go
     * to the base handler with this editor's help page.
     */
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;

		switch (item.getItemId())
		{
            case android.R.id.home:
                saveAndExit();
                break;
            case 109:
                showHelp();
                break;
			case 6: finish(); break;

			default:
				handled = handleMenuItem(item, null,
					element.isProperties() ? 
						"activity_scenepropertiesedit.html": 
						"activity_elementedit.html");
		}

		return handled;
	}

    /**
     * Acts only on user changes. It shows progress plus minimum, passed through adjustValue, in
     * the row's label, then updates rows that depend on this value.
     */
    @Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch)
	{
		SceneElementBase e = currentElement();
		if (fromTouch)
		{
			seekBar.requestFocus();

			for (int idx = 0; idx < e.getArgCount(); idx++)
			{
				if (seekBar.equals(argSeekBars[idx]))
				{
					int value = seekBar.getProgress();
					int min = currentElement().getParamStart(idx);
					if (min > Integer.MIN_VALUE)
						value += min;

					value = adjustValue(e, idx, value);
					argValues[idx].setText(Integer.toString(value));

					if (e.isShape())
					{
						// Shape rows 5 and 7 are hidden while bars 4 and 6 are at 0, so they are
						// redrawn here.
						if (idx == 4)
							refreshArgs(5);
						else if (idx == 6)
							refreshArgs(7);
					}
                    else if (e.isType(ElementType.DOODLE))
                    {
                        // Doodle alpha and image opacity take the raw progress and redraw the
                        // preview on row 1.
                        if (idx == 2)
                        {
                            ((DoodleElement)e).setAlpha(progress);
                            refreshArgs(1);
                        }
                    }
                    else if (e.isType(ElementType.TEXTEDIT))
                    {
                        if (idx == 8) {
                            // A text-edit's argument 8 is stored immediately so the row can show
                            // its word at the top value.
                            e.setParamInt(8, e.getParamStart(8) + progress);
                            refreshArgs(8);
                        }
                    }
                    else if (e.isType(ElementType.IMAGE))
                    {
                        if (idx == 2)
                        {
                            ((ImageElement)e).setOpacity(progress);
                            refreshArgs(1);
                        }
                    }

					return;
				}
			}
		}
	}

    /**
     * Saves the element and scene as they are now, and the unsaved task from the editor when an
     * event tab is open. onCreate reads these keys back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBundle("el", element.pack(0).toBundle());
        outState.putBundle("sc", scene.pack(0).toBundle());
        outState.putInt("flags", flags);
        outState.putInt("curtab", currentTab);
        if (isArgTab(currentTab))
            outState.putBundle("task", taskEditView.getTask().pack(0).toBundle());
        else
            outState.putBundle("task", null);
    }

    @Override
	public void onStartTrackingTouch(SeekBar seekBar) { }

    @Override
	public void onStopTrackingTouch(SeekBar seekBar) { }

    @Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) { }

	// on the selected tab
    @Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) 
	{
		if (!tabsReady)
			return;

        View currentView = getWindow().getCurrentFocus();
        if (currentView != null) {
            Class<?> c = currentView.getClass();
            // Only a plain EditText in focus gets the soft keyboard hidden. Subclasses do not
            // match the exact class test.
            if (c == EditText.class) {
                final EditText et = (EditText)currentView;
                FileUtil.setSoftKeyboard(this, et, false, -1, -1L);
            }
        }

		boolean okToChange = true;

		int tabIdx = pendingTab; // the tab we're 'on'
		int newTabIdx = tab.getPosition();

		if (isEventTab(tabIdx))
		{
			// nothing to save on the events tab
		}
		else if (isPropertiesTab(tabIdx) || isFilterTab(tabIdx))
		{
			if (validateUiValues())
			{
				saveUiValues();

				if (isPropertiesTab(tabIdx))
					saveGeometry();
			}
			else
				okToChange = false;
		}
		else
		{
			saveFilterValues(tabIdx);
			
			// save the task now
			if (taskEditView.checkCanLeave(!taskEditView.getTask().isNamed()))
				saveTabTask(tabIdx);
			else
				okToChange = false;
		}

		if (okToChange)
			showTab(tab.getPosition(), null);
		else
		{
            final int mp = pendingTab;
            // Posted rather than selected at once, because the bar is still inside its own
            // selection callback. pendingTab is put back so the next switch saves the right tab.
            bottomRow.post(new TabRevert(this, mp));
			pendingTab = previousTab; // back again
		}

        // The geometry rows follow the selected tab and show only on properties, even when the
        // change was refused.
        boolean showGeom = isPropertiesTab(newTabIdx);

        if (geomEditView != null) {
             geomEditView.setVisibility(showGeom ? View.VISIBLE : View.GONE);
             labelRow.setVisibility(showGeom ? View.VISIBLE : View.GONE);
        }
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
	{
		// Runs before onTabSelected, recording the tab being left so it can be saved, or restored
		// on refusal.
		if (!tabsReady)
			return;

		previousTab = pendingTab;
		pendingTab = tab.getPosition();
	}
}
