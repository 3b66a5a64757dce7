/*
 * Edits one event context on top of HasArgsEdit's rows of label, edit, check box, spinner, value
 * and condition button. pendingEvent is the shared state: it is loaded from the intent or saved
 * state, or created once a code is picked in the select dialog. setUIFromEvent copies the event
 * into the rows by argument type, and saveUIToEvent copies the editable types back. Home or Back
 * saves and returns only when every value passes. A plugin condition picked in another activity
 * comes back through onActivityResult into argument 0.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

/**
 * Edits one event context: the event is picked in an EventSelectDialog, its arguments come from
 * EventSpecs, and the TaskerEvent goes back to the caller packed under "scntxt".
 */
public class EventEdit extends HasArgsEdit {

	/**
	 * Null until an event is loaded or picked. updateEditor, setUIFromEvent and the condition
	 * buttons expect it to be set.
	 */
	TaskerEvent pendingEvent;
	/**
	 * Kept so that onDestroy can dismiss a select dialog that is still showing.
	 */
	Dialog activeDialog;
	/**
	 * Sent message 0 when the picked event needs accessibility and the service is not running.
	 */
	private final Handler messageHandler = new EventEditMessageHandler(this);
	/**
	 * Sent message 0 after a valid plugin bundle has been stored in argument 0.
	 */
	private final Handler updateHandler = new EventEditUpdateHandler(this);

	// a picked code loads that event; with none the editor shows only while it has an event
	static boolean shouldShow(EventEdit editor, int code) {
		// -1 means no code was picked.
		if (code != -1) {
			editor.onEventSelected(code);
			return true;
		}
		return editor.pendingEvent != null;
	}

	static void updateEditor(EventEdit editor, int fromArg, int count) {
		// Rows from fromArg onward, count of them, stop at the argument count. With 4 arguments,
		// fromArg 2 and count 3 redraws rows 2 and 3.
		for (int i = fromArg; i < fromArg + count && i < editor.pendingEvent.getArgCount(); i++)
			editor.setUIFromEvent(i);
	}

	final void refresh() {
		// Does nothing before an event exists.
		if (pendingEvent != null)
			setUIFromEvent(-1);
	}

	final void onEventSelected(int code) {
		// A later pick reuses the existing event, reset to the new code.
		if (pendingEvent == null)
			pendingEvent = new TaskerEvent(code);
		else
			pendingEvent.resetToCode(code);
		// The options menu is rebuilt for the new code.
		invalidateOptionsMenu();
		setUIFromEvent(-1);
		if (EventSpecs.needsAccessibility(code) && !MyAccessibilityService.isRunning(this))
			messageHandler.sendEmptyMessage(0);
	}

	private void showEventSelect() {
		View content = findViewById(R.id.content);
		EventSelectDialog dialog = new EventSelectDialog(this);
		// When re-picking, the dialog opens on the current event's category.
		if (pendingEvent != null)
			dialog.setMode(false, EventSpecs.getCategory(pendingEvent.getCode()));
		dialog.setOnDismissListener(new EventEditDismissListener(this, dialog, content));
		dialog.setOnCancelListener(new EventEditCancelListener(this, content));
		// The content stays hidden while the dialog shows. Both listeners get the content view.
		content.setVisibility(View.INVISIBLE);
		dialog.show();
		activeDialog = dialog;
	}

	/**
	 * With fromArg -1 every row is laid out and rows past the arg count are hidden; otherwise
	 * only that row is redrawn.
	 */
	final void setUIFromEvent(int fromArg) {
		int code = pendingEvent.getCode();
		getActionBar().setSubtitle(EventSpecs.getDisplayName(code));
		int startArg = (fromArg == -1) ? 0 : fromArg;
		// For example, fromArg 2 lays out only row 2, while -1 lays out rows 0 up to the argument
		// count.
		int endArg = (fromArg == -1) ? pendingEvent.getArgCount() : fromArg + 1;
		for (int i = startArg; i < endArg; i++) {
			// Every widget starts hidden, and the argument type turns on just the ones it uses.
			int editVis = View.GONE, checVis = View.GONE, spinVis = View.GONE, valuVis = View.GONE, condVis = View.GONE;
			labelViews[i].setText(pendingEvent.getArgLabel(getResources(), i));
			switch (pendingEvent.getArgType(i)) {
				case 0: {
					ActionVariable av = pendingEvent.getIntArg(i);
					// An unset number shows as the first spinner option or as an empty edit box.
					int val = av.isSet() ? av.getIntValue() : 0;
					int optionsId = EventSpecs.getOptionsResId(code, i);
					// -1 means the argument has no option list, so a number is typed instead.
					if (optionsId != -1) {
						setupSpinner(i, ResourceUtil.getStringArray(this, optionsId), val);
						spinVis = View.VISIBLE;
					} else {
						FileUtil.setText(editViews[i], av.isSet() ? Integer.toString(val) : "");
						editViews[i].setInputType(InputType.TYPE_CLASS_NUMBER);
						editVis = View.VISIBLE;
					}
					break;
				}
				case 1:
					FileUtil.setText(editViews[i], pendingEvent.getStringArg(i).getValue());
					editViews[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					editVis = View.VISIBLE;
					break;
				case 2:
					valueViews[i].setText(pendingEvent.getAppArg(i).getLabel());
					valuVis = View.VISIBLE;
					break;
				case 3:
					checkBoxes[i].setChecked(((BoolArg) pendingEvent.getRawArg(i)).isChecked());
					checVis = View.VISIBLE;
					break;
				case 5:
					valueViews[i].setText(pendingEvent.getTextArg(i).getText());
					valuVis = View.VISIBLE;
					// The condition button appears only on the first argument of plugin events.
					if (i == 0 && EventSpecs.isPluginCode(code))
						condVis = View.VISIBLE;
					break;
				default:
					TaskerLog.logError("EventEdit", "setUIFromEvent: bad arg type");
					break;
			}
			rowViews[i].setVisibility(View.VISIBLE);
			editViews[i].setVisibility(editVis);
			checkBoxes[i].setVisibility(checVis);
			spinnerViews[i].setVisibility(spinVis);
			valueViews[i].setVisibility(valuVis);
			conditionPickButtons[i].setVisibility(condVis);
			// Runs after the visibilities are set, for every row that was laid out.
			refreshArg(i);
		}
		if (fromArg == -1) {
			// Rows past the argument count are hidden. With 3 arguments, rows 3 to 6 go.
			for (int i = pendingEvent.getArgCount(); i < rowViews.length; i++)
				rowViews[i].setVisibility(View.GONE);
			updateFooter();
		}
	}

	// copies the widgets into the event; false, after a message, when a value is bad
	private boolean saveUIToEvent() {
		int code = pendingEvent.getCode();
		for (int i = 0; i < pendingEvent.getArgCount(); i++) {
			// The row's label plus a space is passed with any error message.
			String label = FileUtil.getText(labelViews[i]) + " ";
			switch (pendingEvent.getArgType(i)) {
				case 0:
					if (EventSpecs.getOptionsResId(code, i) != -1)
						pendingEvent.setArgInt(i, spinnerViews[i].getSelectedItemPosition());
					else if (editViews[i].length() > 0) {
						try {
							pendingEvent.setArgInt(i, Integer.parseInt(FileUtil.getText(editViews[i])));
						} catch (NumberFormatException e) {
							// Checking stops at the first bad row, and rows before it keep the
							// values already written.
							return FileUtil.showErrorDialog(this, 837, label);
						}
					}
					break;
				case 1:
					String text = FileUtil.getText(editViews[i]);
					if (text.length() == 0 && EventSpecs.isArgMandatory(code, i))
						return FileUtil.showErrorDialog(this, 961, label);
					pendingEvent.setArgString(i, text);
					break;
				case 3:
					((BoolArg) pendingEvent.getRawArg(i)).setChecked(checkBoxes[i].isChecked());
					break;
				// App and text arguments (types 2 and 5) are not typed into, so nothing is read
				// back for them.
				default:
					break;
			}
		}
		return true;
	}

	private void validateAndSave() {
		// With no event, or a value that fails, nothing is returned and the editor stays open.
		if (pendingEvent != null && saveUIToEvent()) {
			Intent intent = new Intent();
			intent.putExtra("scntxt", pendingEvent.serialize(0).toBundle());
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.setupLayout(icicle, R.layout.stateedit);
		initActionBar(true, 1753, 1346);
		// Events have no invert option, so that row is hidden.
		findViewById(R.id.invert_layout).setVisibility(View.GONE);
		// the rows get only the views that event args use
		setupRows(7, (isDarkTheme ? ROW_LIGHT_ICONS : 0) | ROW_SPINNER | ROW_VALUE | ROW_CHECK | ROW_CONFIG);
		// Seven rows, matching the setupRows count.
		for (int i = 0; i < 7; i++) {
			checkBoxes[i].setOnClickListener(this);
			conditionPickButtons[i].setOnClickListener(this);
		}
		setFooterVisible(false);

		// Same pattern as first start versus recreation: the caller's "scntxt" or the saved "tst".
		Bundle eventBundle = (icicle == null) ? getIntent().getBundleExtra("scntxt") : icicle.getBundle("tst");
		// A loaded event is laid out right away. On first start with none, the picker opens. A
		// recreation with no saved event shows neither.
		if (eventBundle != null) {
			pendingEvent = new TaskerEvent(new PackedData(eventBundle));
			setUIFromEvent(-1);
		} else if (icicle == null)
			showEventSelect();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 1 is the condition pick started from a row's condition button.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			Bundle bundle = BundleUtil2.getResultBundle(intent);
			// A result without a bundle changes nothing.
			if (bundle == null)
				return;
			if (BundleUtil2.isValidBundle(bundle)) {
				// Only row 0 is redrawn, since only argument 0 changed.
				pendingEvent.setArgBundle(0, bundle);
				setUIFromEvent(0);
				updateHandler.sendEmptyMessage(0);
			} else
				FileUtil.showErrorDialog(this, 935);
		}
	}

	@Override
	public void onClick(View view) {
		for (int i = 0; i < conditionPickButtons.length; i++) {
			if (view == conditionPickButtons[i]) {
				// Built from the first argument's text and the event code. When no intent can be
				// built, nothing starts.
				Intent intent = BundleUtil2.createConditionIntent(this, ActionCategory.Event,
						pendingEvent.getTextArg(0), pendingEvent.getCode(), null);
				if (intent != null)
					startActivityForResult(intent, 1);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item 8 is handled below by reopening the select dialog.
		ActionBarMenus.addReselectItem(this, 8, 1182, menu);
		return super.createMenu(menu, 363, 1665);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Home saves just as Back does.
			case android.R.id.home:
				validateAndSave();
				return true;
			// Cancel finishes without setting a result.
			case MENU_CANCEL:
				finish();
				return true;
			case 8:
				showEventSelect();
				return true;
			default:
				return handleMenuItem(item, "help/eh_index.html", "activity_eventedit.html");
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke) {
		// With no event yet, Back goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK && pendingEvent != null) {
			validateAndSave();
			return true;
		}
		return super.onKeyDown(keyCode, ke);
	}

	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (pendingEvent != null) {
			// Widget values are copied in first so typed text survives recreation. A failing value
			// ends the copy, leaving later arguments as they were.
			saveUIToEvent();
			out.putBundle("tst", pendingEvent.serialize(0).toBundle());
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A select dialog still showing is dismissed along with the activity.
		if (activeDialog != null)
			activeDialog.dismiss();
	}

	/**
	 * Seek bar changes need no handling here.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
