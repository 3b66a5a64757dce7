/*
 * Base activity for the argument editors. initLayout sets the theme and content view and makes the
 * two header buttons, and setExtraButton places those buttons in the action bar. createArgRows
 * builds one row per argument, places only the views the flags ask for, and points every alias
 * name at the same arrays; finishArgRow then collapses lines that show nothing. The variable,
 * profile and file pickers write their result into an argument's edit field. updateHeader builds
 * condition rows that getConditions and validateConditions read back. initLayout must run before
 * anything else here, and createArgRows must run before any method that takes an argument number.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Base of the editors that show one row of views per argument (ActionEdit, StateEdit,
 * SceneEditElement, KidConfig). It builds the rows, the header buttons, the condition rows and
 * the menu items they share. The editors name the same row views differently, so each name below
 * that stands for one kind of view holds the same array.
 */
public abstract class HasArgsEdit extends MyActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener
{
	// the views an argument row gets, as bits of the flags given to createArgRows; rows, labels
	// and edit fields are always made
	static final int ROW_SPINNER = 1;
	/**
	 * Each kind is its own bit so kinds can be ORed together; for example ROW_SPINNER | ROW_SEEK
	 * is 65 and gives a spinner and a seek bar.
	 */
	static final int ROW_VALUE = 1 << 1;
	static final int ROW_VAR_TOGGLE = 1 << 2;
	static final int ROW_CHECK = 1 << 3;
	static final int ROW_ICON = 1 << 4;
	static final int ROW_ACTION = 1 << 5;
	static final int ROW_SEEK = 1 << 6;
	static final int ROW_PLUS = 1 << 7;
	static final int ROW_MINUS = 1 << 8;
	static final int ROW_PICKER = 1 << 9;
	static final int ROW_VAR_PICK = 1 << 10;
	static final int ROW_IMAGE = 1 << 11;
	static final int ROW_CONFIG = 1 << 12;
	static final int ROW_SENSOR = 1 << 13;
	static final int ROW_DISABLED = 1 << 14;
	static final int ROW_LIGHT_ICONS = 1 << 15;
	static final int ROW_HELP = 1 << 16;

	// menu item ids: 6 is the cancel item that the editors handle themselves
	static final int MENU_CANCEL = 6;
	/**
	 * handleMenuItem compares item ids with these two; any other id goes to the superclass.
	 */
	static final int MENU_HELP_PAGE = 7778;
	static final int MENU_HELP_INDEX = 7779;

	/**
	 * Set in initLayout; res and resources hold the same object.
	 */
	SharedPreferences prefs;
	Resources res;
	Resources resources;
	boolean isDarkTheme;

	/**
	 * Both start at -1, meaning no argument. pickFile sets both, and handleCommonClick sets
	 * selectedArg. setFilePath reads editingArgNo, while pickVariable and onFileChosen read
	 * selectedArg.
	 */
	int editingArgNo = -1;
	int selectedArg = -1;
	int pendingIndex = 0;
	Dialog currentDialog;
	boolean dialogHandled;
	boolean launchingActivity;
	File photoFile;
	File pendingImage;
	Bundle varContext;

	// header buttons: variables (doneButton in StateEdit) and Java objects
	View variablesButton;
	View javaButton;
	View doneButton;

	ScrollView scroller;

	/**
	 * All of these are null until createArgRows runs. Each then has one entry per argument, and an
	 * entry exists even when its view was not placed in the row.
	 */
	LinearLayout [] argRows, rowViews;
	TextView [] argLabels, labelViews;
	EditText [] argEdits, editViews, argTexts;
	Spinner [] argSpinners, spinnerViews;
	CheckBox [] argCheckBoxes, checkBoxes, argChecks;
	SeekBar [] argSeekers, seekBars, argSeekBars;
	ImageButton [] argPlusButtons, plusButtons;
	ImageButton [] argMinusButtons, minusButtons;
	TextView [] argValueTexts, valueViews, argValues;
	ImageButton [] argPickerButtons, pickButtons;
	ImageButton [] argVarToggleButtons, argModeButtons;
	ImageButton [] argVarButtons, argVariableButtons, detailButtons;
	ImageButton [] argHelpButtons;
	ImageView [] argIcons, argIconButtons;
	ImageButton [] argActionButtons, argSelectButtons, argButtons;
	ImageButton [] argConfigButtons, conditionPickButtons;
	LinearLayout [] argImageLayouts, argImages;
	TextView [] argDisabledViews;
	TextView [] sensorViews;
	/**
	 * Starts false for every row that createArgRows makes, and only toggleVarMode flips it.
	 * validateArgVariable, setupIconArg and saveIconArg all act on it.
	 */
	boolean [] argIsVariable;

	/**
	 * Set by updateHeader; getConditions reads it for the links between conditions and for the
	 * list returned while the rows are hidden.
	 */
	private LinearLayout conditionsLayout;
	private ActionData headerData;
	private boolean extraButtonShown;

	// --- layout

	final void initLayout(Bundle savedInstanceState, int layoutId)
	{
		// The theme is set before super.onCreate and setContentView so the views built from the
		// layout take it on.
		setTheme(ThemeUtil.getBaseTheme(this));
		super.onCreate(savedInstanceState);
		prefs = FileUtil.getPrefs(this);
		res = getResources();
		resources = res;
		isDarkTheme = ThemeUtil.getBaseTheme(this) == android.R.style.Theme_DeviceDefault;
		setContentView(layoutId);
		conditionsLayout = (LinearLayout) findViewById(R.id.conditions_layout);
		// Both buttons are created unattached; setExtraButton puts them into the action bar.
		// doneButton is the same object as variablesButton, so a click on it matches either name.
		variablesButton = makeButton(android.R.drawable.ic_menu_add, false);
		doneButton = variablesButton;
		javaButton = makeButton(android.R.drawable.ic_menu_manage, false);
	}

	final void setupLayout(Bundle savedInstanceState, int layoutId) { initLayout(savedInstanceState, layoutId); }

	final void createWithLayout(Bundle savedInstanceState, int layoutId) { initLayout(savedInstanceState, layoutId); }

	final void setScroller(ScrollView view) { scroller = view; }

	// The header buttons sit in the action bar; show adds Java objects beside the variables
	// button, and the text ids describe the two.
	final void setExtraButton(boolean show, int variablesTextId, int javaTextId)
	{
		ActionBar bar = getActionBar();
		// The box is built only once, the first time. Later calls just update the descriptions and
		// visibility, which also avoids adding a view that already has a parent.
		if (bar != null && variablesButton.getParent() == null)
		{
			LinearLayout box = new LinearLayout(this);
			box.addView(javaButton);
			box.addView(variablesButton);
			bar.setCustomView(box, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT,
					ActionBar.LayoutParams.WRAP_CONTENT, android.view.Gravity.END | android.view.Gravity.CENTER_VERTICAL));
			bar.setDisplayShowCustomEnabled(true);
			bar.setDisplayHomeAsUpEnabled(true);
		}
		variablesButton.setContentDescription(ResourceUtil.getString(this, variablesTextId));
		javaButton.setContentDescription(ResourceUtil.getString(this, javaTextId));
		// GONE, rather than INVISIBLE, lets the variables button take the freed room.
		javaButton.setVisibility(show ? View.VISIBLE : View.GONE);
		extraButtonShown = show;
	}

	final void initActionBar(boolean show, int variablesTextId, int javaTextId)
	{
		// The Java button is always hidden here; show controls only the variables button.
		setExtraButton(false, variablesTextId, javaTextId);
		variablesButton.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	final void setDescription(int textId)
	{
		TextView tv = (TextView) findViewById(R.id.description);
		if (tv != null)
			tv.setText(ResourceUtil.getString(this, textId));
	}

	final void setCaption(int textId) { setDescription(textId); }

	final void setFooterVisible(boolean visible)
	{
		View footer = findViewById(R.id.footer);
		if (footer != null)
			footer.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	// the footer shows while any argument row does
	final void updateFooter()
	{
		boolean anyRow = false;
		// Example: with three rows and only row 1 VISIBLE, the footer shows. With zero rows it
		// hides.
		for (int i = 0; i < argRows.length; i++)
			anyRow |= argRows[i].getVisibility() == View.VISIBLE;
		setFooterVisible(anyRow);
	}

	final void refreshLayout()
	{
		// Each row's lines are collapsed first, then the scroller is asked to lay out again so the
		// changed sizes take effect.
		for (int i = 0; i < argRows.length; i++)
			finishArgRow(i);
		if (scroller != null)
			scroller.requestLayout();
	}

	final boolean isBeginnerMode() { return Settings.isBeginnerMode(prefs); }

	final boolean isSimpleMode() { return isBeginnerMode(); }

	// --- argument rows

	private ImageButton makeButton(int iconRes, boolean light)
	{
		// Every button reports clicks to this activity. With light set, the icon is tinted white
		// through a color filter.
		ImageButton b = new ImageButton(this);
		b.setImageResource(iconRes);
		if (light)
			b.setColorFilter(Color.WHITE);
		b.setOnClickListener(this);
		return b;
	}

	// a view of a kind the flags leave out stays outside the row and is never shown
	private static View place(int flags, int kind, View view, ViewGroup line)
	{
		// The view is returned whether or not it was added, so every array entry is filled.
		if ((flags & kind) != 0)
			line.addView(view);
		return view;
	}

	final void createArgRows(int count, int flags)
	{
		ViewGroup container = (ViewGroup) findViewById(R.id.arg_container);
		boolean light = (flags & ROW_LIGHT_ICONS) != 0;
		// rows made again, as a tab that is shown again makes them, replace the ones before
		container.removeAllViews();

		// All arrays are sized to count, so a count of 0 gives empty arrays and no rows.
		argRows = new LinearLayout[count];
		argLabels = new TextView[count];
		argEdits = new EditText[count];
		argSpinners = new Spinner[count];
		argCheckBoxes = new CheckBox[count];
		argSeekers = new SeekBar[count];
		argPlusButtons = new ImageButton[count];
		argMinusButtons = new ImageButton[count];
		argValueTexts = new TextView[count];
		argPickerButtons = new ImageButton[count];
		argVarToggleButtons = new ImageButton[count];
		argVarButtons = new ImageButton[count];
		argHelpButtons = new ImageButton[count];
		argIcons = new ImageView[count];
		argActionButtons = new ImageButton[count];
		argConfigButtons = new ImageButton[count];
		argImageLayouts = new LinearLayout[count];
		argDisabledViews = new TextView[count];
		sensorViews = new TextView[count];
		argIsVariable = new boolean[count];

		for (int i = 0; i < count; i++)
		{
			// Each row is vertical. The top line holds the label and help, and the main line holds
			// the icon, edit field, spinner, checkbox, value text and buttons. The slide line
			// holds minus, seek bar and plus. The image box, disabled text and sensor text sit
			// directly in the row.
			LinearLayout row = new LinearLayout(this);
			row.setOrientation(LinearLayout.VERTICAL);
			LinearLayout top = new LinearLayout(this);
			LinearLayout main = new LinearLayout(this);
			LinearLayout slide = new LinearLayout(this);
			row.addView(top);
			row.addView(main);
			row.addView(slide);

			argLabels[i] = new TextView(this);
			// Zero width with weight 1 lets the label fill whatever the help button leaves.
			top.addView(argLabels[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			argHelpButtons[i] = (ImageButton) place(flags, ROW_HELP, makeButton(android.R.drawable.ic_menu_help, light), top);

			argIcons[i] = (ImageView) place(flags, ROW_ICON, makeButton(android.R.drawable.ic_menu_gallery, light), main);
			argEdits[i] = new EditText(this);
			// The edit field is always placed; the spinner after it is always made but is placed
			// only with ROW_SPINNER.
			main.addView(argEdits[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			argSpinners[i] = new Spinner(this);
			if ((flags & ROW_SPINNER) != 0)
				main.addView(argSpinners[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			argCheckBoxes[i] = (CheckBox) place(flags, ROW_CHECK, new CheckBox(this), main);
			// Checkboxes and seek bars report to this activity even when they were not placed.
			argCheckBoxes[i].setOnClickListener(this);
			argValueTexts[i] = (TextView) place(flags, ROW_VALUE, new TextView(this), main);
			argVarToggleButtons[i] = (ImageButton) place(flags, ROW_VAR_TOGGLE, makeButton(android.R.drawable.ic_menu_rotate, light), main);
			argVarButtons[i] = (ImageButton) place(flags, ROW_VAR_PICK, makeButton(android.R.drawable.ic_menu_add, light), main);
			argPickerButtons[i] = (ImageButton) place(flags, ROW_PICKER, makeButton(android.R.drawable.ic_menu_search, light), main);
			argActionButtons[i] = (ImageButton) place(flags, ROW_ACTION, makeButton(android.R.drawable.ic_media_play, light), main);
			argConfigButtons[i] = (ImageButton) place(flags, ROW_CONFIG, makeButton(android.R.drawable.ic_menu_preferences, light), main);

			argMinusButtons[i] = (ImageButton) place(flags, ROW_MINUS, makeButton(android.R.drawable.btn_minus, light), slide);
			argSeekers[i] = new SeekBar(this);
			argSeekers[i].setOnSeekBarChangeListener(this);
			if ((flags & ROW_SEEK) != 0)
				slide.addView(argSeekers[i], new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
			argPlusButtons[i] = (ImageButton) place(flags, ROW_PLUS, makeButton(android.R.drawable.btn_plus, light), slide);

			argImageLayouts[i] = (LinearLayout) place(flags, ROW_IMAGE, new LinearLayout(this), row);
			argDisabledViews[i] = (TextView) place(flags, ROW_DISABLED, new TextView(this), row);
			sensorViews[i] = (TextView) place(flags, ROW_SENSOR, new TextView(this), row);

			argRows[i] = row;
			if (container != null)
				container.addView(row);
		}

		// The alias names are assigned after the loop, so each one points at the same array as its
		// arg... name.
		rowViews = argRows;
		labelViews = argLabels;
		editViews = argTexts = argEdits;
		spinnerViews = argSpinners;
		checkBoxes = argChecks = argCheckBoxes;
		seekBars = argSeekBars = argSeekers;
		plusButtons = argPlusButtons;
		minusButtons = argMinusButtons;
		valueViews = argValues = argValueTexts;
		pickButtons = argPickerButtons;
		argModeButtons = argVarToggleButtons;
		argVariableButtons = detailButtons = argVarButtons;
		argIconButtons = argIcons;
		argSelectButtons = argButtons = argActionButtons;
		conditionPickButtons = argConfigButtons;
		argImages = argImageLayouts;
	}

	final void setupRows(int count, int flags) { createArgRows(count, flags); }

	final void initArgs(int count, int flags) { createArgRows(count, flags); }

	// A row line whose views are all hidden is hidden too, so it takes no room.
	final void finishArgRow(int argNo)
	{
		// Only views actually placed count here, since a kind left out by the flags is not a
		// child. Example: a main line whose edit field is GONE and that holds nothing else gets
		// hidden.
		LinearLayout row = argRows[argNo];
		for (int l = 0; l < row.getChildCount(); l++)
		{
			View line = row.getChildAt(l);
			// The image box is skipped, so an empty box is never collapsed by this. The disabled
			// and sensor texts are not ViewGroups, so they are skipped too.
			if (!(line instanceof ViewGroup) || line == argImageLayouts[argNo])
				continue;
			ViewGroup group = (ViewGroup) line;
			boolean shown = false;
			for (int c = 0; c < group.getChildCount(); c++)
				shown |= group.getChildAt(c).getVisibility() != View.GONE;
			group.setVisibility(shown ? View.VISIBLE : View.GONE);
		}
	}

	final void setArgLines(int argNo, int lines)
	{
		EditText et = argEdits[argNo];
		// A value of 1 or less gives a single line. Example: 4 gives a field that grows from 1 up
		// to 4 lines.
		et.setSingleLine(lines <= 1);
		if (lines > 1)
		{
			et.setMinLines(1);
			et.setMaxLines(lines);
		}
	}

	// textId is the hint for the value: 0 or 1 means none
	final void setOptionValue(int argNo, int textId)
	{
		// Example: an id of 0 clears the hint to an empty string.
		argEdits[argNo].setHint(textId > 1 ? ResourceUtil.getString(this, textId) : "");
	}

	final void setSpinnerListener(AdapterView.OnItemSelectedListener listener, int count)
	{
		// A count above the number of rows stops at the last row.
		for (int i = 0; i < count && i < argSpinners.length; i++)
			argSpinners[i].setOnItemSelectedListener(listener);
	}

	final void setSpinnerItems(int argNo, String [] items, int selection)
	{
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		argSpinners[argNo].setAdapter(adapter);
		// A selection outside the item range is ignored, so the spinner keeps the adapter's first
		// item; for example, -1 leaves position 0.
		if (selection >= 0 && selection < items.length)
			argSpinners[argNo].setSelection(selection);
	}

	final void setSpinnerItems(int argNo, int arrayId, int selection)
	{
		setSpinnerItems(argNo, ResourceUtil.getStringArray(this, arrayId), selection);
	}

	final void setSpinnerFromRes(int argNo, int arrayId, int selection) { setSpinnerItems(argNo, arrayId, selection); }

	final void setupSpinner(int argNo, String [] items, int selection) { setSpinnerItems(argNo, items, selection); }

	final void setSpinner(int argNo, String [] items, int selection) { setSpinnerItems(argNo, items, selection); }

	// the chosen position of an argument's spinner
	final int getArg(int argNo) { return argSpinners[argNo].getSelectedItemPosition(); }

	final int getSpinnerValue(int argNo) { return getArg(argNo); }

	// --- focus

	final View getFocusedArgView(ActionData data)
	{
		// The count is the smaller of the action's argument count and the number of rows; null
		// data checks every row. Otherwise it falls back to the activity's current focus, which
		// may not be an edit field or may be null.
		int count = Math.min(data == null ? argEdits.length : data.getArgCount(), argEdits.length);
		for (int i = 0; i < count; i++)
			if (argEdits[i].hasFocus())
				return argEdits[i];
		return getCurrentFocus();
	}

	final View getViewForAction(ActionData data) { return getFocusedArgView(data); }

	final boolean isEditing(View view) { return view instanceof EditText && view.hasFocus(); }

	final boolean isEditable(View view) { return isEditing(view); }

	// True for the header buttons, whose work the editor does; a click on them first aims the
	// variable picker at the field being edited.
	final boolean handleCommonClick(View view, ActionData data)
	{
		// Any other view returns false so the editor handles it itself.
		if (view != variablesButton && view != javaButton)
			return false;
		View focused = getFocusedArgView(data);
		// selectedArg changes only when the focus is on an argument field; otherwise it keeps its
		// earlier value.
		for (int i = 0; i < argEdits.length; i++)
			if (argEdits[i] == focused)
				selectedArg = i;
		return true;
	}

	final boolean handleArgClick(View view, ActionData data) { return handleCommonClick(view, data); }

	// --- variables

	// The picked name replaces the field's text, or with append goes in at the cursor; a listener
	// given by the editor takes the pick instead.
	final void pickVariable(int titleId, final boolean append, ActionData data, Handler listener)
	{
		// Local names are gathered from the action's arguments and passed with the sorted variable
		// list.
		Set locals = new HashSet();
		if (data != null)
			VariableStore.scanActionArgs(data, locals, true, false);
		ArrayList names = VariableStore.getSortedVarNames(this, new ArrayList(locals));
		View focused = getFocusedArgView(data);
		// The target is fixed when the picker opens, not when the pick arrives. It is the focused
		// edit field, else the selected argument's field, else none.
		final EditText target = focused instanceof EditText ? (EditText) focused :
				(selectedArg >= 0 && selectedArg < argEdits.length ? argEdits[selectedArg] : null);
		Handler handler = listener;
		if (handler == null)
			handler = new Handler() {
				@Override
				public void handleMessage(Message message)
				{
					// Only a message with what 1 carries a pick, under the key "text"; other
					// messages are ignored.
					if (message.what != 1 || target == null)
						return;
					String name = message.getData().getString("text");
					if (append)
						VariableStore.appendVarToText(name, target);
					else
						FileUtil.setText(target, name);
				}
			};
		ListPickerDialog.newInstanceWithTitleRes(this, handler, titleId).setItemNames(names).show(this);
	}

	final void launchPicker(int titleId, boolean append, ActionData data, Handler listener)
	{
		pickVariable(titleId, append, data, listener);
	}

	// The editor's listener gets the task picked as a menu item.
	final void pickMenuItems(Handler listener, ProfileDataSource data)
	{
		ListPickerDialog.newInstanceWithTitleRes(this, listener, 1886).setItemNames(((DataStore) data).getTaskNames()).show(this);
	}

	// A profile name goes into the argument's field; with append it is added after a comma.
	final void pickProfile(final int argNo, final boolean append)
	{
		ArrayList names = DataStore.getForEditing(this).getProfileNames();
		ListPickerDialog.newInstanceWithTitleRes(this, new Handler() {
			@Override
			public void handleMessage(Message message)
			{
				if (message.what != 1)
					return;
				String name = message.getData().getString("text");
				String old = FileUtil.getText(argEdits[argNo]);
				// Example: old text "Home", the pick "Work" and append true give "Home,Work"; an
				// empty field gives just "Work".
				FileUtil.setText(argEdits[argNo], append && old.length() > 0 ? old + "," + name : name);
			}
		}, 1886).setItemNames(names).show(this);
	}

	final void openProfilePicker(int argNo, boolean append) { pickProfile(argNo, append); }

	final void launchMonitorPicker(Handler listener, ProfileDataSource data) { pickMenuItems(listener, data); }

	// the data that pickers read while editing
	final ProfileDataSource getEditingData() { return DataStore.getForEditing(this); }

	// the task's name, and its icon when it has one; an unknown task shows nothing
	final void showTaskArg(DataStore data, int argNo, int taskId)
	{
		// The existence check comes before getTask; a missing task clears both the text and the
		// icon.
		if (!data.hasTask(taskId))
		{
			argValueTexts[argNo].setText("");
			argIcons[argNo].setImageDrawable(null);
			return;
		}
		Task task = data.getTask(taskId);
		argValueTexts[argNo].setText(task.getDisplayName());
		IconSource icon = task.getIcon();
		android.graphics.drawable.Drawable d = (icon == null) ? null : icon.getDrawable(this);
		argIcons[argNo].setImageDrawable(d);
	}

	final void showIntVariable(ActionArg arg, int argNo)
	{
		// An argument holding a plain value shows an empty field here.
		FileUtil.setText(argEdits[argNo], arg.isVariable() ? arg.getVarName() : "");
	}

	final void showVariableArg(ActionArg arg, int argNo) { showIntVariable(arg, argNo); }

	final void saveIntVariable(ActionData data, int argNo)
	{
		data.getIntArg(argNo).setVariable(FileUtil.getText(argEdits[argNo]).trim());
	}

	final void saveVariableArg(ActionData data, int argNo) { saveIntVariable(data, argNo); }

	// Switches the argument between a value and a variable; returns the variable name to show,
	// null when the argument is a value again.
	final String toggleVarMode(ActionData data, int argNo)
	{
		// The flag is flipped before anything is read, so the call that returns to value mode
		// returns null at once.
		argIsVariable[argNo] = !argIsVariable[argNo];
		if (!argIsVariable[argNo])
			return null;
		Object arg = data.getArg(argNo);
		String name = (arg instanceof ActionArg && ((ActionArg) arg).isVariable()) ? ((ActionArg) arg).getVarName() : null;
		// Example: switching to variable mode with no name yet gives VariableStore.prefixChar
		// alone, ready for the name to be typed after it.
		return TextUtils.isEmpty(name) ? String.valueOf(VariableStore.prefixChar) : name;
	}

	final String toggleArgVariable(ActionData data, int argNo) { return toggleVarMode(data, argNo); }

	final void applyVarMode(ActionData data, int argNo, String varName)
	{
		if (varName == null)
			return;
		// The field is shown and focused with the cursor at the end, so typing continues after the
		// prefix or name.
		FileUtil.setText(argEdits[argNo], varName);
		argEdits[argNo].setVisibility(View.VISIBLE);
		argEdits[argNo].requestFocus();
		argEdits[argNo].setSelection(argEdits[argNo].getText().length());
	}

	final void afterArgVariableToggle(ActionData data, int argNo, String varName) { applyVarMode(data, argNo, varName); }

	// An argument in variable mode needs a variable name: % and a letter, then letters, digits
	// or underscores.
	final boolean validateArgVariable(int argNo, String label)
	{
		if (!argIsVariable[argNo])
			return true;
		String name = FileUtil.getText(argEdits[argNo]).trim();
		// Examples: "%count_2" passes, while "%2x" and "count" fail. Surrounding spaces are
		// trimmed before the check.
		if (name.matches("%[A-Za-z][A-Za-z0-9_]*"))
			return true;
		// The message gets the label and the typed name joined with no separator.
		FileUtil.showError(this, R.string.err_bad_variable_arg, label + name);
		argEdits[argNo].requestFocus();
		return false;
	}

	final boolean validateVariableArg(int argNo, String label) { return validateArgVariable(argNo, label); }

	final void refreshArg(int argNo) { finishArgRow(argNo); }

	final void setupArg(int argNo) { finishArgRow(argNo); }

	// rows of a settings screen given by an ArgDefinition, once all are set up
	static void finishArgs(HasArgsEdit edit, ArgDefinition def)
	{
		// The loop stops at the smaller of the definition's count and the number of rows.
		for (int i = 0; i < def.count() && i < edit.argRows.length; i++)
			edit.finishArgRow(i);
	}

	// A shown text or number row that its spec makes mandatory must not be empty.
	static boolean validateArgs(HasArgsEdit edit, ArgDefinition def)
	{
		for (int i = 0; i < def.count() && i < edit.argRows.length; i++)
		{
			int kind = def.getType(i);
			// Hidden rows and rows not marked mandatory are skipped.
			if ((kind != 0 && kind != 1) || edit.argRows[i].getVisibility() != View.VISIBLE
					|| !ParamBits.isMandatory(def.getSpec(i)))
				continue;
			// Whitespace alone counts as empty. The first empty row stops the check, shows the
			// error and takes the focus.
			if (FileUtil.getText(edit.argEdits[i]).trim().length() == 0)
			{
				FileUtil.showError(edit, R.string.err_missing_arg, ResourceUtil.getString(edit, def.getLabel(i)));
				edit.argEdits[i].requestFocus();
				return false;
			}
		}
		return true;
	}

	// Opens the file picker (request 7) for the argument; ext limits the files listed.
	final void pickFile(int argNo, SelectType type, String ext)
	{
		// Both indices are set so the chosen path lands in this argument, whether through
		// setFilePath or onFileChosen. The result returns to onActivityResult with request code 7.
		editingArgNo = argNo;
		selectedArg = argNo;
		Intent intent = new Intent(this, FileSelect.class);
		intent.putExtra("type", type.toString());
		intent.putExtra("ext", ext);
		launchingActivity = true;
		startActivityForResult(intent, 7);
	}

	// a picked file or folder goes into the field of the argument being edited
	final void setFilePath(String path, String argType)
	{
		if (path != null && editingArgNo >= 0 && editingArgNo < argEdits.length)
		{
			FileUtil.setText(argEdits[editingArgNo], path);
			argEdits[editingArgNo].setVisibility(View.VISIBLE);
		}
	}

	// help pages sit under help/, named by the screen's prefix and the page
	final String helpPath(String prefix, String page) { return "help/" + prefix + "_" + page; }

	final String buildHelpLink(String prefix, String page) { return helpPath(prefix, page); }

	final void enableLabelRow(boolean enabled)
	{
		View row = findViewById(R.id.label_layout);
		if (row instanceof ViewGroup)
			setViewsEnabled((ViewGroup) row, enabled);
	}

	// a picked file's path goes into the field of the argument being edited; kind "f" is a file
	final void onFileChosen(String path, String kind)
	{
		if (selectedArg >= 0 && selectedArg < argEdits.length && path != null)
			FileUtil.setText(argEdits[selectedArg], "f".equals(kind) ? path : new File(path).getParent());
	}

	// the chosen scene's size shows under its argument
	final void setSceneArg(ProfileDataSource data, int argNo, Scene scene)
	{
		LinearLayout box = argImageLayouts[argNo];
		// The box is cleared first, so a null scene or one the data no longer has shows nothing.
		box.removeAllViews();
		if (scene == null || !data.hasScene(scene.getName()))
			return;
		TextView size = new TextView(this);
		// Example: a 720 by 1280 scene shows "720 x 1280".
		size.setText(scene.getWidth() + " x " + scene.getHeight());
		box.addView(size);
	}

	// --- icons

	// A variable icon shows its name in the field; returns whether it does.
	final boolean setupIconArg(Object icon, int argNo)
	{
		// In value mode this returns false so the caller shows the icon instead; in variable mode
		// the field shows the name, or stays empty when the icon is not a variable.
		if (!argIsVariable[argNo])
			return false;
		FileUtil.setText(argEdits[argNo], (icon instanceof ActionArg && ((ActionArg) icon).isVariable()) ?
				((ActionArg) icon).getVarName() : "");
		return true;
	}

	final boolean showIconText(Object icon, int argNo) { return setupIconArg(icon, argNo); }

	// Shows the argument's icon; false when it has no image.
	final boolean refreshIconArg(ActionData data, int argNo)
	{
		IconSource icon = data.getArgObject(argNo);
		android.graphics.drawable.Drawable d = (icon == null) ? null : icon.getDrawable(this);
		// With no drawable, the image shown before is left in place.
		if (d == null)
			return false;
		argIcons[argNo].setImageDrawable(d);
		return true;
	}

	final boolean showElementImage(ActionData data, int argNo) { return refreshIconArg(data, argNo); }

	final void saveIconArg(ActionData data, int argNo)
	{
		Object icon = data.getArg(argNo);
		// Only an argument in variable mode whose value is an ActionArg takes the typed name.
		if (argIsVariable[argNo] && icon instanceof ActionArg)
			((ActionArg) icon).setVariable(FileUtil.getText(argEdits[argNo]).trim());
	}

	final void loadActionDefaults(ActionData data) { updateHeader(data); }

	// --- header and conditions

	// Shows the item's conditions, which getConditions reads back.
	final void updateHeader(ActionData data)
	{
		// headerData is stored even when the layout has no conditions area, so getConditions can
		// still return the item's list.
		headerData = data;
		if (conditionsLayout == null)
			return;
		conditionsLayout.removeAllViews();
		List conditions = data.getConditions();
		if (conditions != null)
			for (int i = 0; i < conditions.size(); i++)
				addConditionRow((Condition) conditions.get(i));
		// There is always at least one row; an empty one set to Matches is added so a condition
		// can be typed.
		if (conditionsLayout.getChildCount() == 0)
			addConditionRow(null);
	}

	private void addConditionRow(Condition c)
	{
		LinearLayout row = new LinearLayout(this);
		EditText left = new EditText(this);
		Spinner op = new Spinner(this);
		EditText right = new EditText(this);
		ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item,
				ResourceUtil.getStringArray(this, 9));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		op.setAdapter(adapter);
		row.addView(left, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		row.addView(op);
		row.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		if (c != null)
		{
			left.setText(c.getLeft());
			op.setSelection(c.getOperator().ordinal());
			right.setText(c.getRight());
		}
		else
			op.setSelection(ConditionOp.Matches.ordinal());
		conditionsLayout.addView(row);
	}

	final void setConditionsVisibility(int visibility)
	{
		if (conditionsLayout != null)
			conditionsLayout.setVisibility(visibility);
	}

	final void setTopVisibility(int visibility) { setConditionsVisibility(visibility); }

	final boolean conditionsShown() { return conditionsLayout != null && conditionsLayout.getVisibility() == View.VISIBLE; }

	final boolean needsValidation() { return conditionsShown(); }

	// The shown conditions, keeping the links between them; rows with an empty left side are
	// left out, and none gives null.
	final ConditionList getConditions()
	{
		// While hidden, the item's own list is returned unchanged and no row is read.
		if (!conditionsShown())
			return (headerData == null) ? null : (ConditionList) headerData.getConditions();
		ConditionList old = (headerData == null) ? null : (ConditionList) headerData.getConditions();
		ConditionList list = new ConditionList();
		for (int i = 0; i < conditionsLayout.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) conditionsLayout.getChildAt(i);
			// The child order is left at 0, operator at 1 and right at 2, as addConditionRow
			// placed them.
			String left = FileUtil.getText((TextView) row.getChildAt(0)).trim();
			if (left.length() == 0)
				continue;
			ConditionOp op = ConditionOp.values()[((Spinner) row.getChildAt(1)).getSelectedItemPosition()];
			// An operator that takes no right side gets an empty right side, even if text was
			// typed.
			String right = ConditionOpUtil.hasNoRight(op) ? "" : FileUtil.getText((TextView) row.getChildAt(2)).trim();
			// Before each condition after the first, the link following the previous condition is
			// copied from the old list at the same index. Example: adding the second kept
			// condition copies old link 0 when the old list has at least one entry.
			if (old != null && list.size() > 0 && list.size() <= old.size())
				list.setBool(list.size() - 1, old.getBool(list.size() - 1));
			list.addCondition(new Condition(op, left, right));
		}
		// No kept row gives null, not an empty list.
		return list.isEmpty() ? null : list;
	}

	final ConditionList buildConditions() { return getConditions(); }

	// A condition needs its left side, and its right side unless the operator takes none; with
	// needOne at least one condition must be given.
	final boolean validateConditions(boolean needOne, boolean complain)
	{
		int given = 0;
		for (int i = 0; i < conditionsLayout.getChildCount(); i++)
		{
			ViewGroup row = (ViewGroup) conditionsLayout.getChildAt(i);
			EditText left = (EditText) row.getChildAt(0);
			EditText right = (EditText) row.getChildAt(2);
			ConditionOp op = ConditionOp.values()[((Spinner) row.getChildAt(1)).getSelectedItemPosition()];
			boolean hasLeft = FileUtil.getText(left).trim().length() > 0;
			boolean hasRight = FileUtil.getText(right).trim().length() > 0;
			// A row with both sides empty is skipped, and a row with only a left side passes when
			// its operator takes no right. Example: "%a" with an operator that needs a right side
			// and an empty right side fails, and the focus goes to the right field.
			if (!hasLeft && !hasRight)
				continue;
			if (!hasLeft || (!hasRight && !ConditionOpUtil.hasNoRight(op)))
			{
				if (complain)
					FileUtil.showError(this, R.string.err_incomplete_condition);
				(hasLeft ? right : left).requestFocus();
				return false;
			}
			given++;
		}
		// With needOne set, all-empty rows fail even though no single row was incomplete.
		if (needOne && given == 0)
		{
			if (complain)
				FileUtil.showError(this, R.string.err_incomplete_condition);
			return false;
		}
		return true;
	}

	final boolean checkRequired(boolean needOne, boolean complain) { return validateConditions(needOne, complain); }

	// --- menu

	// cancel item titled cancelTextId, then help for this screen, and with indexTextId other
	// than -1 the help index
	final boolean addStandardMenuItems(Menu menu, int cancelTextId, int indexTextId)
	{
		// The cancel item shows in the action bar with its text when there is room.
		ActionBarMenus.addCancelItem(this, MENU_CANCEL, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT,
				cancelTextId, menu);
		// The help page item is always added.
		menu.add(0, MENU_HELP_PAGE, 0, R.string.help_page);
		if (indexTextId != -1)
			menu.add(0, MENU_HELP_INDEX, 0, ResourceUtil.getString(this, indexTextId));
		return true;
	}

	final boolean createMenu(Menu menu, int cancelTextId, int indexTextId) { return addStandardMenuItems(menu, cancelTextId, indexTextId); }

	final boolean finishOptionsMenu(Menu menu, int cancelTextId, int indexTextId) { return addStandardMenuItems(menu, cancelTextId, indexTextId); }

	final boolean handleMenuItem(MenuItem item, String indexPath, String pageName)
	{
		// The page path is "help/" plus pageName. The index item opens only when indexPath is not
		// null; otherwise it falls through to the superclass.
		if (item.getItemId() == MENU_HELP_PAGE)
			HTMLView.show(this, "help/" + pageName, -1, HtmlMode.Inform);
		else if (item.getItemId() == MENU_HELP_INDEX && indexPath != null)
			HTMLView.show(this, indexPath, -1, HtmlMode.Inform);
		else
			return super.onOptionsItemSelected(item);
		// launchingActivity is set only when a help page was opened.
		launchingActivity = true;
		return true;
	}

	final boolean handleHelpItem(MenuItem item, String indexPath, String pageName) { return handleMenuItem(item, indexPath, pageName); }
}
