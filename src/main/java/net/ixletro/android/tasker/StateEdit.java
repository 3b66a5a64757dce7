/*
 * Lets the user pick and edit one profile state, held as a ProfileContext in the action field,
 * through up to seven argument rows inherited from HasArgsEdit. The state comes from the launching
 * intent under "scntxt", from saved instance state under "tst", or from a selector popup.
 * setUIFromAction copies the state into the widgets and saveUIToAction copies it back. Pick
 * buttons fill text fields from calendar, Wi-Fi, Bluetooth, contact and profile lists, and the
 * grab toggle starts live cell or magnetic-field monitoring. The cell lists and pendingIndex are
 * shared between these paths. Back or Home runs validateAndSave, which returns the edited state
 * with returnResult and finishes. onPause must stop the listeners before onDestroy clears the
 * lists they write to.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentResolver;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Argument types 0, 1, 3 and 5 are handled as int, string, boolean and bundle arguments, through
 * getIntArg, getStringArg, getBoolArg and getBundleArg in that order; any other type is only
 * logged.
 */
public class StateEdit extends HasArgsEdit {

	private CheckBox invertCheckBox;
	private ToggleButton grabButton;
	/**
	 * Non-null exactly while cell grabbing runs; setCellGrabbing uses it as its on/off flag and
	 * onPause checks it.
	 */
	private PhoneStateListenerCommon phoneListener = null;
	/**
	 * Non-null only after registerListener succeeded; setMagneticMonitoring unregisters it before
	 * registering a new one.
	 */
	private SensorEventListener magneticListener = null;
	/**
	 * Parallel to cellValues: entry i here is a cell ID string and entry i there is that cell's
	 * last signal as an Integer; putCell and readCellsFromField keep both the same length.
	 */
	private List cellNames = new ArrayList();
	private List cellValues = new ArrayList();
	/**
	 * Signal recorded for the serving cell on the old-API path; nothing in this class changes it
	 * from 0.
	 */
	int defaultValue = 0;
	/**
	 * Serving-cell ID from the last old-API read; updateCellDisplay appends " <" to the matching
	 * line.
	 */
	String currentCellId = "";

	/**
	 * Null until a state is loaded or picked, and again after onDestroy.
	 */
	ProfileContext action;



	/**
	 * With fromArg -1 every row is redrawn after loading defaults, and the unused rows, top
	 * section, footer and caption are updated too; otherwise only row fromArg is redrawn. Each row
	 * starts with every widget GONE and the argument type switches on the ones it needs.
	 */
	private void setUIFromAction(int fromArg) {

		int type = action.getCode();
		boolean beginnerMode = Settings.isBeginnerMode(prefs);

		getActionBar().setSubtitle(StateRegistry.getStateNameById(type));

		invertCheckBox.setChecked(action.isPinned());

		int startArg, endArg;
		// Full refresh: rows 0 up to the argument count; a single refresh covers just one index.
		if (fromArg == -1) {
			loadActionDefaults(action);
			startArg = 0;
			endArg = action.getArgCount();
		} else {
			startArg = fromArg;
			endArg = startArg + 1;
		}

		for (int i = startArg; i < endArg; i++) {
			// only process defined args
			int lablVis = View.GONE;
			int valuVis = View.GONE;
			int editVis = View.GONE;
			int checVis = View.GONE;
			int spinVis = View.GONE;
			int bartVis = View.GONE;
			int pickVis = View.GONE;
			int condVis = View.GONE;
			int rowsVis = View.VISIBLE;
			boolean editHint = false;
			// False only when a single row past the argument count is refreshed; its widgets then
			// all stay hidden.
			if (i < action.getArgCount()) {
				rowViews[i].setVisibility(View.VISIBLE);

				labelViews[i].setText(action.getArgName(getResources(), i));

				switch (action.getArgType(i)) {
					case 0: {
						int val = 0;

						if (action.getIntArg(i).isSet())
							val = action.getIntArg(i).getIntValue();

						// Option names take precedence: a named int argument is a spinner selected
						// at val, and an unset argument selects position 0.
						String [] options = StateRegistry.getOptionNames(resources, type, i);
						if (options != null) {
							setupSpinner(i, options, val);
							lablVis = View.VISIBLE;
							spinVis = View.VISIBLE;
						} else if (StateRegistry.isOptionLocal(type, i)) {
							// The seek bar runs from 0 to the option count; for a count of 10 the
							// progress range is 0..10 and the value label follows it.
							int maxVal = StateRegistry.getOptionCount(type, i);
							seekBars[i].setMax(maxVal);
							seekBars[i].setProgress(val);
							valueViews[i].setText(StateRegistry.getOptionValueLabel(resources, type, i, val));
							lablVis = View.VISIBLE;
							valuVis = View.VISIBLE;
							bartVis = View.VISIBLE;
						} else {
							lablVis = View.VISIBLE;
							editVis = View.VISIBLE;
							// Free-form number: one line, at most 20 characters, numeric keyboard;
							// an unset argument shows an empty field rather than 0.
							editViews[i].setLines(1);
							editViews[i].setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
							ActionVariable av = action.getIntArg(i);
							if (av.isSet())
								FileUtil.setText(editViews[i], Integer.toString(av.getIntValue()));
							else
								editViews[i].setText("");
							editViews[i].setInputType(InputType.TYPE_CLASS_NUMBER);

							// The hint shows exactly when the option is not flagged, the same case
							// in which validateAndSave accepts an empty field and treats it as 0.
							editHint = !StateRegistry.isOptionFlagged(type, i);
						}
						break;
					}
					case 1: {

						int inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;

						lablVis = View.VISIBLE;
						editVis = View.VISIBLE;

						String optionText = StateRegistry.getOptionText(type, i);
						String value = action.getStringArg(i).getValue();

						// These option texts get a pick button; onClick dispatches on the same
						// strings.
						if (optionText.equals("cloc") || optionText.equals("ctit") ||
							optionText.equals("ccal") ||
							optionText.equals("ssid") || optionText.equals("mac") ||
							optionText.equals("btn") || optionText.equals("bta") || optionText.equals("btc") ||

						    optionText.equals("p") ||
								optionText.equals("sms") ||
								optionText.equals("prof") ||
								optionText.equals("m")
						) {
							pickVis = View.VISIBLE;
						}

						// Variable fields start as "%" when empty.
						if (optionText.equals("var") || optionText.equals("uvar")) {
							if (value.length() == 0) {
								value = "%";
							}
						}

						// Type 7 gets a pick button whatever its option text; onClick reaches the
						// profile-name list for it only when no earlier option text matched.
						if (type == 7)
							pickVis = View.VISIBLE;

						int textId = StateRegistry.getOptionValueId(type, i);
						// An option value id above 1 makes the field multi-line; the id is also
						// handed to the superclass.
						if (textId > 1) {
							inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
									| InputType.TYPE_TEXT_FLAG_MULTI_LINE;
						}
						super.setOptionValue(i, textId);

						FileUtil.setText(editViews[i], value);
						editViews[i].setInputType(inputType);

						// Hint shown when the option is not available; validateAndSave rejects an
						// empty field only when it is available.
						editHint = !StateRegistry.isOptionAvailable(type, i);

						FileUtil.requestFocusSafe(editViews[i]);

						break;
					}
					case 3: {

						// An unset boolean shows as unchecked.
						NumberArg bArg = action.getBoolArg(i);
						boolean state = false;
						if (bArg.isSet())
							state = bArg.getBool();
						checkBoxes[i].setChecked(state);
						checVis = View.VISIBLE;
						lablVis = View.VISIBLE;

						break;
					}
					case 5: {
						// A bundle argument is only displayed as text; for plugin states row 0
						// also gets the condition pick button that opens the plugin editor.
						DurationArg da = action.getBundleArg(i);

						valueViews[i].setText(da.getText());
						FileUtil.setText(valueViews[i], da.getValue());
						valuVis = View.VISIBLE;
						lablVis = View.VISIBLE;

						if (StateRegistry.isPluginState(type)) {
							if (i == 0) {
								condVis = View.VISIBLE;
							}
						}

						break;
					}
					// An unknown type leaves only the label visible.
					default:
						TaskerLog.logError("StateEdit", "setUIFromAction: bad arg type");
						lablVis = View.VISIBLE;
						break;
				}
			}

			if (editVis != View.INVISIBLE)
				editViews[i].setHint(editHint ? ResourceUtil.getString(this, 726) : "");

			// These overrides run after the switch, so they win over what the argument type set;
			// type 106 hides the label and spinner of row 0.
			if (type == 106) {

				if (i == 0) {
					lablVis = View.GONE;
					spinVis = View.GONE;
				}
			}
			else if (type == 4) {


				// Without Bluetooth hardware, type 4 hides rows 3 and 4 and forces them to checked
				// and unchecked, so the type 4 rule in validateAndSave (at least one of boxes 3
				// and 4 checked) still passes.
				if ((i == 3) || (i == 4)) {
					if (!BluetoothHelper.hasBluetooth(getPackageManager())) {
						rowsVis = View.GONE;

						if (i == 3)
							checkBoxes[i].setChecked(true);
						else
							checkBoxes[i].setChecked(false);
					}
				}
			}
			// Plugin states show only row 0.
			if (StateRegistry.isPluginState(type) && i != 0)
				rowsVis = View.GONE;

			labelViews[i].setVisibility(lablVis);
			valueViews[i].setVisibility(valuVis);
			pickButtons[i].setVisibility(pickVis);
			// the details button follows the edit field, unless in beginner mode
			detailButtons[i].setVisibility(beginnerMode ? View.GONE : editVis);
			editViews[i].setVisibility(editVis);
			checkBoxes[i].setVisibility(checVis);
			spinnerViews[i].setVisibility(spinVis);
			seekBars[i].setVisibility(bartVis);
			plusButtons[i].setVisibility(bartVis);
			minusButtons[i].setVisibility(bartVis);
			conditionPickButtons[i].setVisibility(condVis);

			// Applied last, so it overrides the VISIBLE set when the row was first shown.
			rowViews[i].setVisibility(rowsVis);

			refreshArg(i);
		}
		if (fromArg == -1) {
			// Seven rows exist (setupRows in onCreate); rows past this state's argument count are
			// hidden.
			for (int i = action.getArgCount(); i < 7; i++) {
				rowViews[i].setVisibility(View.GONE);
			}
			// The top section is shown only for type 165, the state that onStateSelected and
			// saveUIToAction give a condition list.
			setTopVisibility(type == 165 ? View.VISIBLE : View.GONE);
			updateFooter();
			setCaption(1965);
		}

		// Grabbing applies only to type 7 (cells) and type 106 (magnetic field).
		boolean cellState = (type == 7) || (type == 106);
		FileUtil.setEnabledIf(grabButton, cellState);

		if (type == 7) // to sync user with displayed state info
			readCellsFromField();

	}

	/**
	 * An empty list shows only a notice using titleRId; otherwise a picker is opened with an
	 * ArgChoiceListener built from argNum.
	 */
	private void showChoiceDialog(int argNum, List optionList, int titleRId) {
		if (optionList.size() == 0) {
			FileUtil.showNotice(this, titleRId);
		} else {
			ArgChoiceListener listener = new ArgChoiceListener(this, argNum);
			ListPickerDialog.newInstanceWithTitleRes(this, listener, argNum)
				.setItemNames(optionList).reorderToOriginal().show(this);
		}

	}

	/**
	 * Exact-match linear search: a known ID gets its signal replaced and false is returned; an
	 * unknown ID is appended and true is returned, which callers use to schedule a redraw.
	 * Example: names [A], putCell("B", -80) gives [A, B] and true; then putCell("A", 5) gives
	 * false. With duplicate names only the first is updated.
	 */
	private boolean putCell(String id, int rssi) {
		boolean newCell = false;
		for (int i = 0; i < cellNames.size(); i++) {
			String name = (String) cellNames.get(i);
			if (name.equals(id)) {
				cellValues.set(i, rssi);
				return newCell;
			}
		}
		cellNames.add(id);
		cellValues.add(rssi);
		newCell = true;
		return newCell;

	}

	/**
	 * Packs the state under "scntxt", the key onCreate reads from the launching intent, and
	 * finishes with RESULT_OK.
	 */
	final void returnResult() {
		Intent intent = new Intent();
		intent.putExtra("scntxt", action.toXml(0).toBundle());


		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * On the newer API all visible cells come from one cell-info list; otherwise neighbours are
	 * read first and then the serving cell. Any new cell schedules an update after 100 ms. Each
	 * step catches NullPointerException on its own, so one failing step still lets the display be
	 * rebuilt.
	 */
	final void updateCells() {
		TaskerLog.logInfo("StateEdit", "update cells: start");
		if (PhoneStateListenerCommon.wantAndHaveNewAPI(this)) {
			TaskerLog.logInfo("StateEdit", "updateCells: use new API");
			boolean changed = false;
			List infoList = FileUtil.toList(TelephonyHelper.getAllCellInfo(this));
			// A null list is only logged and nothing changes.
			if (infoList == null) {
				TaskerLog.logInfo("StateEdit", "grabInfoCells: null info list");
			} else {
				TaskerLog.logInfo("StateEdit", "grabInfoCells: " + infoList.size() + " cells");
				for (Object info : infoList) {
					String cellId = TelephonyHelper.getCellId(info);
					if (cellId != null) {
						int signal = TelephonyHelper.getCellSignal(info);
						TaskerLog.logInfo("StateEdit", "grabInfoCells: " + cellId + " ss " + signal);
						if (putCell(cellId, signal))
							changed = true;
					}
				}
			}
			if (changed)
				FileUtil.scheduleUpdate(this, 100L, true);
		} else {
			TaskerLog.logInfo("StateEdit", "updateCells: use old API");
			try {
				grabNeighbourCells();
			} catch (NullPointerException npe) {
				TaskerLog.logInfo("StateEdit", "updateCells:grabNeighbour", npe);
			}
			try {
				Object location = TelephonyHelper.getCellLocation(this);
				if (location == null) {
					TaskerLog.logInfo("StateEdit", "grabCUrrentCell: null cur cell location");
				} else {
					String cellId = TelephonyHelper.getCellId(location);
					if (cellId == null) {
						TaskerLog.logWarn("StateEdit", "grabCurrentCell: unknown cell ID");
					} else {
						TaskerLog.logInfo("StateEdit", "grabCurrentCell: " + cellId + ": " + defaultValue);
						if (putCell(cellId, defaultValue))
							FileUtil.scheduleUpdate(this, 100L, true);
						// Set even for a cell already listed, so the " <" marker moves to it.
						currentCellId = cellId;
					}
				}
			} catch (NullPointerException npe) {
				TaskerLog.logInfo("StateEdit", "updateCells:grabCurrent", npe);
			}
		}
		try {
			updateCellDisplay();
		} catch (NullPointerException npe) {
			TaskerLog.logInfo("StateEdit", "updateCells:updateDisplay", npe);
		}
		TaskerLog.logInfo("StateEdit", "update cells: done");
	}

	/**
	 * -1 means nothing was picked, and the state is left alone. The menu is rebuilt because its
	 * help item depends on the state code.
	 */
	final void onStateSelected(int type) {
		if (type != -1) {
			if (action == null)
				action = new ProfileContext(type);
			else
				action.resetCode(type);

			invalidateOptionsMenu();

			// Type 165 starts with a condition list holding one new Condition.
			if (type == 5)
				UsageCounter.countUse(this, 527);
			else if (type == 165)
				action.setCondition(new ConditionList(new Condition()));

			setUIFromAction(-1);
		}
		// onCreate hides the content before showing the picker; it is shown here whether or not a
		// state was chosen.
		findViewById(R.id.content).setVisibility(View.VISIBLE);
	}

	/**
	 * Without a TelephonyManager only an error dialog is shown. Turning on does nothing if a
	 * listener is already running; turning off does nothing if none is. onClick catches a
	 * SecurityException thrown from here and resets the toggle.
	 */
	private void setCellGrabbing(boolean on) {
		TelephonyManager tm = (TelephonyManager) ServiceLocator.getService(this, "phone", "StateEdit", "sspsm");
		if (tm == null) {
			FileUtil.showErrorDialog(this, 1260);
		} else if (on) {
			if (phoneListener == null) {
				phoneListener = PhoneStateListenerCommon.getInstance(this);
				if (phoneListener == null) {
					TaskerLog.logWarn("StateEdit", "no phone state listener");
				} else {
					// Reloads the lists from the field first, so cells the user already typed are
					// kept, each starting at signal 0.
					readCellsFromField();
					// Field 0 is locked because updateCellDisplay keeps rewriting it while
					// grabbing runs.
					editViews[0].setEnabled(false);
					phoneListener.setHandler(new CellUpdateHandler(this));
					// 1280: cell info and signal strengths, 272: cell location and signal strengths
					int events;
					if (PhoneStateListenerCommon.isNewInstance(phoneListener)) {
						TaskerLog.logInfo("StateEdit", "is new instance, use cell info");
						events = PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
					} else {
						events = PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS;
					}
					tm.listen(phoneListener, events);
					// Asks for a prompt location callback instead of waiting for the next change.
					CellLocation.requestLocationUpdate();
					// The screen keeper is started only when a listener was obtained, and stop
					// runs whenever phoneListener is non-null, so it is always released.
					LockManager.acquire(this, "StateEdit", false, false);
				}
			} else {
				TaskerLog.logWarn("StateEdit", "phone state monitor already started");
			}
		} else if (phoneListener != null) {
			// Undoes each step of the start path: field editable again, listener removed, flag
			// cleared, lock released.
			editViews[0].setEnabled(true);
			tm.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
			phoneListener = null;
			LockManager.release(this, "StateEdit");
		}
	}
	
	/**
	 * Rebuilds both lists from scratch: the names parsed from field 0, each with value 0.
	 */
	final void readCellsFromField() {
		cellNames.clear();
		cellValues.clear();
		TextView textView = (TextView) editViews[0];
		String value = FileUtil.getText(textView);
		ProfileContext.parseValueList(value, cellNames);
		
		for (int i = 0; i < cellNames.size(); i++) {
				cellValues.add(0);			
		}
	}

	/**
	 * The value and sensor views are hidden first and reappear only if registration succeeds; a
	 * missing manager or sensor is only logged. Calling with true twice leaves one listener,
	 * because any old one is unregistered first.
	 */
	private void setMagneticMonitoring(boolean on) {

		valueViews[0].setVisibility(View.GONE);
		sensorViews[0].setVisibility(View.GONE);
		SensorManager sm = (SensorManager)
				ServiceLocator.getService(this, "sensor", "StateEdit", "ssmfm");
		if (sm == null)
			TaskerLog.logWarn("StateEdit", "no sensor manager");
		else {
			Sensor magneticSensor = sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (magneticSensor == null)
				TaskerLog.logWarn("StateEdit", "no sensor");
			else {
				if (magneticListener != null) {
					sm.unregisterListener(magneticListener);
					magneticListener = null;
				}
				if (on) {
					magneticListener = new MagneticSensorListener(this);

					if (sm.registerListener(magneticListener, magneticSensor,
							SensorManager.SENSOR_DELAY_GAME)) {
						valueViews[0].setVisibility(View.VISIBLE);
						sensorViews[0].setVisibility(View.VISIBLE);
					} else {
						TaskerLog.logError("StateEdit", "no magnetic sensor, or couldn't enable");
						magneticListener = null;
					}
				}
			}
		}
	}

	/**
	 * Uses the Wi-Fi manager's latest scan results; a missing manager or null results count as
	 * empty and show an alert.
	 */
	private void showWifiScanDialog(int titleRes) {

		WifiManager wm = (WifiManager) ServiceLocator.getService(this, "wifi", "StateEdit", "getScanRes");
		List<ScanResult> results;
		if (wm == null) {
			TaskerLog.logWarn("StateEdit", ResourceUtil.getString(this, 975));
			results = null;
		}
		else {
			results = wm.getScanResults();
		}
		if (results == null)
			results = new ArrayList<ScanResult>();

		if (results.size() == 0) {
			FileUtil.showAlert(this, 412);
		} else {
			// Names are built in the order of results, so each picker position matches the same
			// position in the list given to WifiChoiceListener.
			String [] names = new String[results.size()];
			for (int i = 0; i < results.size(); i++) {

				ScanResult nr = results.get(i);
				StringBuilder sb = new StringBuilder();
				sb.append(nr.SSID).append("\n");
				sb.append("Mac: ").append(nr.BSSID).append("\n");
				sb.append("Frequency: ").append(nr.frequency).append("\n");
				sb.append("Cap: ").append(nr.capabilities).append("\n");
				// calculateSignalLevel maps the RSSI onto 10 levels, 0 to 9.
				sb.append("Signal: " + WifiManager.calculateSignalLevel(nr.level, 10));
				names[i] = sb.toString();
			}

			WifiChoiceListener listener = new WifiChoiceListener(this, results, titleRes);
			ListPickerDialog.newInstanceWithTitleRes(this, listener, titleRes)
				.setNames(names).show(this);
		}
	}

	/**
	 * No device names shows an alert instead of an empty picker.
	 */
	private void showBluetoothDialog(int titleRId) {
		String [] names = BluetoothHelper.getDeviceNames(true, true);

		if (names.length == 0) {
			FileUtil.showAlert(this, 1600);
		} else {
			BluetoothChoiceListener listener = new BluetoothChoiceListener(this, titleRId);
			ListPickerDialog.newInstanceWithTitleRes(this, listener, titleRId)
				.setNames(names).show(this);
		}
	}

	/**
	 * Does no checking of its own. Each int argument is read from the widget setUIFromAction chose
	 * for it: spinner position, seek progress, or edit text with empty as 0. Bundle arguments are
	 * skipped because onActivityResult already stored them.
	 */
	private void saveUIToAction() {
		int type = action.getCode();

		// assumes validation is done
		action.setPinned(invertCheckBox.isChecked());

		if (type == 165) {
			action.setCondition(buildConditions());
		}
		
		for (int i = 0; i < action.getArgCount(); i++) {
			int value;
			switch (action.getArgType(i)) {
				case 0:
					String vstr;
					if (StateRegistry.getOptionNames(resources, type, i) != null)
						value = spinnerViews[i].getSelectedItemPosition();
					else if (StateRegistry.isOptionLocal(type, i)) {
						value = seekBars[i].getProgress();
					}
					else {
						vstr = FileUtil.getText(editViews[i]);

						if (vstr.length() > 0)
							value = new Integer(vstr);
						else
							value = 0;
					}

					action.setIntArg(i, value);
					break;

				case 1:
					String str;
					
					// "btn" takes the raw view text; every other string goes through
					// FileUtil.getText.
					if (StateRegistry.getOptionText(action.getCode(), i).equals("btn")) // bt device name
						str = editViews[i].getText().toString();
					else
						str = FileUtil.getText(editViews[i]);
					if ((i == 4) && (type == 5))
						str = str.replaceFirst("\\s*:\\s*", ":");
					else if (type == 7) {
						// strip current cell indicator
						str = str.replace(" <", "").trim();
					}					
					
					action.setStringArg(i, str);
					break;

				case 3:
					action.setBoolArg(i, checkBoxes[i].isChecked());
					break;

				case 5:
					break;

				default:
					TaskerLog.logError("StateEdit", "onClick: bad arg type");
					break;
			}
		}

	}

	/**
	 * Each check in the labelled block either breaks out with rc set from its dialog call or falls
	 * through; rc becomes true only after every check passes. Then the UI is saved, type 4 gets a
	 * bonded-device check, and returnResult finishes the activity. A NullPointerException anywhere
	 * gives false; with action still null, action.getCode() throws at once.
	 */
	private boolean validateAndSave() {
		boolean rc;
		try {

			int type = action.getCode();

			validate: {
				// Required fields are checked only when needsValidation() says so.
				boolean required = needsValidation() ? !super.checkRequired(true, false) : false;

				if (required) {
					rc = false;
					break validate;
				}

				// Row 4 of type 5: a leading "!" is dropped and the rest is split on a literal
				// "/". "!Home/Work" gives "Home" and "Work". Each trimmed part without a variable
				// reference must yield a calendar name and a source id.
				if (type == 5) {

					String specText = FileUtil.getText(editViews[4]);

					if (!TextUtils.isEmpty(specText)) {

						// strip a leading !
						if (specText.charAt(0) == '!')
							specText = specText.substring(1);

						String [] specs = specText.split(Pattern.quote("/"));
						for (int i = 0; i < specs.length; i++) {

							String spec = specs[i];
							String trimSpec = spec.trim();
							if (!VariableStore.containsAnyVarRef(trimSpec)) {

								String calendarName = CalendarUtils.getCalendarName(trimSpec);
								int exact = CalendarUtils.getSourceId(trimSpec);
								TaskerLog.logInfo("StateEdit", "spec *"+i+"* trim *"+trimSpec+"* calName *"+calendarName+"* source *"+exact);

								if (calendarName == null) {
									rc = FileUtil.showErrorDialog(this, 844);
									break validate;
								}
								if (exact == -1) {
									rc = FileUtil.showAlertMessage(this,
											ResourceUtil.getString(this, 1943) + " " + trimSpec);
									break validate;
								}

								// A spec is matched against the calendar names for its source id
								// using StringMatcher.
								Map calendarMap = CalendarUtils.getCalendarMap(getContentResolver(), exact, true, false);
								boolean match = false;
								for (Object calName : calendarMap.keySet()) {
									if (StringMatcher.matches(calendarName, (String) calName)) {
										match = true;
										break;
									}
								}

								if (!match) {
									FileUtil.showAlertMessage(this, ResourceUtil.getString(this, 296) + " " + trimSpec);
								}

							}
						}
					}
				}

				// Type 4 needs at least one of boxes 3 and 4 checked.
				if (type == 4) {
					if (!checkBoxes[3].isChecked() && !checkBoxes[4].isChecked()) {
						rc = FileUtil.showErrorDialog(this, 1630,
								ResourceUtil.getString(this, 213), ResourceUtil.getString(this, 1622));
						break validate;
					}
				}

				// Type 110 needs at least one of boxes 0 to 3 checked.
				if (type == 110) {
					if (!checkBoxes[0].isChecked() && !checkBoxes[1].isChecked() && !checkBoxes[2].isChecked()&& !checkBoxes[3].isChecked()) {
						rc = FileUtil.showErrorDialog(this, 201);
						break validate;
					}
				}

				// non-empty arg checks if present
				// for each configured arg
				for (int i = 0; i < action.getArgCount(); i++) {

					// The label plus a space is the prefix of each per-field message.
					String label = FileUtil.getText(labelViews[i]) + " ";
					TextView field = editViews[i];

					switch (action.getArgType(i)) {
						// Spinner arguments skip the range check, since a position is always
						// valid. An empty free-form field is an error when the option is flagged
						// and 0 otherwise.
						case 0:
							int value = 0, min, max, def;
							def = 0;

							if (StateRegistry.isOptionLocal(type, i))
								value = seekBars[i].getProgress();
							else {
								String [] options = StateRegistry.getOptionNames(resources, type, i);
								if (options == null) {
									if (field.length() == 0) {
										if (StateRegistry.isOptionFlagged(type, i)) {
											rc = FileUtil.showErrorDialog(this, 837, label);
											break validate;
										} else
											value = def;
									} else
										value = new Integer(FileUtil.getText(field));
								}
								else continue;
							}
							max = StateRegistry.getOptionCount(type, i);
							min = StateRegistry.getOptionFlag(type, i);

							// Inclusive range from getOptionFlag to getOptionCount: with min 0 and
							// max 100, 150 fails and 100 passes.
							if (value < min || value > max) {
								rc = FileUtil.showAlertMessage(this, label + ResourceUtil.getString(this, 481) +
										" (" + min + "-" + max + ")");
								break validate;
							}
							break;

						case 1:
							String text = FileUtil.getText(field);
							// Empty text fails only when the option is available; for type 7,
							// non-empty text must parse as a value list, checked without
							// collecting names.
							if (field.length() == 0) {
								if (StateRegistry.isOptionAvailable(type, i)) {
									// non empty required
									rc = FileUtil.showErrorDialog(this, 961, label);
									break validate;
								}
							} else {
								if (type == 7) {
									if (!ProfileContext.parseValueList(text, null)) {
										rc = FileUtil.showErrorDialog(this, 1643);
										break validate;
									}
								}
							}
							// Local variable references are rejected in any string argument, empty
							// or not.
							if (VariableStore.hasLocalVarRef(text)) {
								rc = FileUtil.showErrorDialog(this, 1898, label);
								break validate;
							}
							break;

						case 3:
							break;

						case 5: {
							DurationArg da = action.getBundleArg(i);

							// A bundle argument must report itself valid.
							if (!da.isValid()) {
								rc = FileUtil.showErrorDialog(this, 62);
								break validate;
							}
							break;
						}

						default:
							TaskerLog.logError("StateEdit", "validateUIValues: bad arg type");
							break;
					}
				}
				// These types use two seek bars as a low/high pair, rows 1 and 2 for type 106 and
				// rows 0 and 1 otherwise. Low 60 with high 40 fails; equal values pass.
				if (
						type == 140 ||
						type == 145 ||
						type == 103 ||
						type == 104 ||
						type == 106 ||
						type == 185 ||
						type == 180
						) {
					int loc, hic;

					if (type == 106) {
						loc = 1;
						hic = 2;
					}
					else {
						loc = 0;
						hic = 1;
					}
					if (seekBars[loc].getProgress() > seekBars[hic].getProgress())
						rc = FileUtil.showErrorDialog(this, 1337);
					else
						rc = true;
				} else
					rc = true;
			}
			if (rc) {

				saveUIToAction();
				if (action != null) {
					// When boolean argument 5 is false and Bluetooth is on, a bonded device must
					// match; otherwise a retry dialog is shown and false returned without
					// finishing, although the UI is already saved into action. A missing or
					// disabled adapter skips this check.
					if (action.getCode() == 4) {

						NumberArg anyNameArg = action.getBoolArg(5);
						if (anyNameArg != null) {
							boolean anyName = anyNameArg.getBool();
							if (!anyName) {
								BluetoothAdapter ba = BluetoothHelper.getAdapter(this);

								if (ba != null && ba.isEnabled()) {
									boolean match = false;
									Set<BluetoothDevice> devices = ba.getBondedDevices();
									for (BluetoothDevice device : devices) {
										if (action.btDeviceMatch(this, device)) {
											match = true;
											break; // from loop
										}
									}
									if (!match) {
										BluetoothRetryListener listener = new BluetoothRetryListener(this);
										ServiceLocator.showDialog(this, 1328,
												ResourceUtil.getString(this, 1967), listener);
										return false;
									}
								}
							}
						}
					}
				}
				returnResult();
			}
		} catch (NullPointerException npe) {
			TaskerLog.logInfo("StateEdit", "saveAndExit: npe");
			rc = false;
		}

		return rc;

	}

	/**
	 * Row 4 holds the calendar spec used to filter the location and title lists.
	 */
	private String getSpecText() {
		return FileUtil.getText(editViews[4]);
	}

	/**
	 * One line per cell, "ID / value", with " <" on the serving cell. Cells A at -70 and B at 0
	 * with B serving give "A / -70\nB / 0 <"; saveUIToAction strips the marker.
	 */
	final void updateCellDisplay() {
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < cellNames.size(); i++) {
			String name = (String) cellNames.get(i);
			int value = (Integer) cellValues.get(i);
			if (i > 0)
				sb.append("\n");

			sb.append(name).append(" / ").append(value);

			if (name.equals(currentCellId))
				sb.append(" <");
		}
		
		FileUtil.setText(editViews[0], sb.toString());
	}

	/**
	 * Old-API neighbour scan. A null manager throws at the next call, and updateCells catches
	 * that; a null or empty list changes nothing.
	 */
	final void grabNeighbourCells() {
		TelephonyManager tm = (TelephonyManager) ServiceLocator.getService(this, "phone", "StateEdit", "gn");

		boolean changed = false;

		TaskerLog.logInfo("StateEdit", "grabNeighbourCells");
		List<NeighboringCellInfo> nearbyCellList = tm.getNeighboringCellInfo();
		if (!FileUtil.isNullOrEmpty(nearbyCellList)) {
			for (NeighboringCellInfo cell : nearbyCellList) {
				String cellId = TelephonyHelper.getCellId(cell);
				if (cellId != null) {
					TaskerLog.logInfo("StateEdit", "grabNeighbourCells: " + cellId);
					if (putCell(cellId, TelephonyHelper.getCellSignal(cell)))
						changed = true;
				}
			}
		}

		if (changed)
			FileUtil.scheduleUpdate(this, 100L, true);

	}

	/**
	 * Hides the content scroller while the selector is up and preselects the current state code;
	 * both popup listeners get the hidden view. Stored as currentDialog.
	 */
	private void showPickerDialog() {
		View content = findViewById(R.id.content_scroller);
		SelectorPopup popup = new SelectorPopup(this);

		if (action != null)
			popup.setActionType(action.getCode());

		popup.setDismissOnTouch(true);
		popup.setOnDismissListener(new PopupDismissListener(this, content, popup));
		popup.setOnCancelListener(new PopupCancelListener(this, content));
		content.setVisibility(View.INVISIBLE);
		popup.show();

		this.currentDialog = popup;
	}

	/**
	 * Contact picks write into editViews[pendingIndex], so pendingIndex must point at the
	 * requesting row when the result arrives; onClick sets it right after ContactQuery.pick,
	 * before any result can come back.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);
		if (ContactQuery.isRequestCode(requestCode)) {
			if (!ContactQuery.handleResult(requestCode, resultCode, intent, 
					getContentResolver(), editViews[pendingIndex], 2, false))
				FileUtil.showNotice(this, 1531);
		} else {
			switch (requestCode) {
				// Request 1 is the plugin condition editor started from a condition pick button. A
				// valid bundle becomes argument 0 and rows 0, 2 and 1 are redrawn one at a time; a
				// null bundle changes nothing.
				case 1:
					pendingIndex = 0;

					switch (resultCode) {
						case Activity.RESULT_OK:
							Bundle conditionBundle = BundleUtil2.getResultBundle(intent);
							if (conditionBundle != null) {
								if (BundleUtil2.isValidBundle(conditionBundle)) {
									action.setBundleArg(0, conditionBundle);
									BundleUtil2.fixPluginArgs(action, action.getCode(), ActionCategory.Condition);
									setUIFromAction(pendingIndex);
									setUIFromAction(2);
									setUIFromAction(1);
								} else {
									FileUtil.showErrorDialog(this, 935);
								}
							}
							break;
						case Activity.RESULT_CANCELED:
							TaskerLog.logInfo("StateEdit", "Cancelled");
							break;
						default:
							TaskerLog.logInfo("StateEdit", "R: " + resultCode);
							break;

					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * The superclass handles shared argument clicks first. Otherwise the grab toggle picks
	 * magnetic monitoring for type 106 and cell grabbing for any other type, and every other view
	 * is matched against the seven rows.
	 */
	@Override
	public void onClick(View view) {

		if (super.handleArgClick(view, action)) {

			if (doneButton.equals(view)) {
				launchPicker(234, false, action, null);
			}
		}

		else if (grabButton.equals(view)) {
			if (action.getCode() == 106)
				setMagneticMonitoring(grabButton.isChecked());
			else {
				try {
					setCellGrabbing(grabButton.isChecked());
				} catch (SecurityException se) {
					FileUtil.showAlertMessage(this, se.getMessage());
					grabButton.setChecked(false);
				}
			}
		}

		else {
			for (int i = 0; i < 7; i++) {

				// Always edits argument 0 and uses request code 1, the case onActivityResult
				// handles.
				if (view == conditionPickButtons[i]) {
					pendingIndex = 0;
					ProfileContext pc = action;
					Intent intent = BundleUtil2.createConditionIntent(this, ActionCategory.Condition, pc.getBundleArg(0), pc.getCode(), null);
					if (intent != null)
						startActivityForResult(intent, 1);
				}

				else if (view == plusButtons[i]) {
					// incrementProgressBy keeps progress inside 0..max. onProgressChanged is
					// called with fromUser true because it updates the label only for user
					// changes.
					seekBars[i].incrementProgressBy(1);
					onProgressChanged(seekBars[i], seekBars[i].getProgress(), true);
				}

				else if (view == minusButtons[i]) {
					seekBars[i].incrementProgressBy(-1);
					onProgressChanged(seekBars[i], seekBars[i].getProgress(), true);
				} else if (view == pickButtons[i]) {
					editViews[i].requestFocus();

					String optionText = StateRegistry.getOptionText(action.getCode(), i);

					// Dispatch follows the option texts that setUIFromAction gave a pick button;
					// most branches set pendingIndex so the picked value goes back to this row.
					if (optionText.equals("cloc")) {

						pendingIndex = i;

						ContentResolver cResolver = getContentResolver();

						String specText = getSpecText();

						// Locations are limited by the row 4 calendar spec.
						List names = CalendarUtils.getLocations(cResolver, specText);
						showChoiceDialog(73, names, 1070);
					}
					else if (optionText.equals("m")) {
						launchMonitorPicker(new SelectorListener(this, i), getEditingData());
					}
					else if (optionText.equals("prof")) {
						openProfilePicker(i, true);
					} else if (optionText.equals("btn")) {
						pendingIndex = i;
						showBluetoothDialog(595);
					} else if (optionText.equals("bta")) {
						pendingIndex = i;
						showBluetoothDialog(760);
					} else if (optionText.equals("btc")) {
						pendingIndex = i;
						BluetoothConnectListener listener = new BluetoothConnectListener(this);
						ListPickerDialog.newInstanceWithTitleRes(this, listener, 366)
						.setNames(BluetoothHelper.getBondedNames(getResources())).show(this);
					}

					else if (optionText.equals("ssid")) {
						pendingIndex = i;
						showWifiScanDialog(1253);
					}

					else if (optionText.equals("mac")) {
						pendingIndex = i;
						showWifiScanDialog(153);
					} else if (optionText.equals("p") || optionText.equals("sms")) {
						ContactQuery.pick(this, editViews[i], true);
						pendingIndex = i;
					} else if (optionText.equals("ctit")) {
						pendingIndex = i;
						showChoiceDialog(1101, CalendarUtils.getTitles(getContentResolver(), getSpecText()),
								1070);
					} else if (action.getCode() == 7) {
						// profile choice
						pendingIndex = i;
						List names = MonitorService.getProfileNames();
						if (names.size() == 0) {
							FileUtil.showAlert(this, 1423);
						} else {
							List icons = new ArrayList();
							for (Object name1 : names) {
								String name = (String) name1;
								// Each name is split on whitespace and its second token looked up
								// in cellNames: for "a b c" the token is "b". Names already listed
								// get the accept icon.
								String potProfName = name.split("\\s+")[1];
								boolean here = cellNames.contains(potProfName);
								int attrId = here ?  R.attr.iconAccept : R.attr.iconCancel;
								icons.add(ThemeUtil.getThemedIcon(this, attrId));
							}
							ContactChoiceListener listener = new ContactChoiceListener(this);
							ListPickerDialog.newInstanceWithTitleRes(this, listener, 1840)
								.setItemsWithResources(getResources(), names, icons).show(this);
						}
					}
					else if (optionText.equals("ccal")) {
						pendingIndex = i;						
						showChoiceDialog(1860,
								FileUtil.joinNames(CalendarUtils.getCalendarMap(getContentResolver(), -1, true, true).keySet()),
								1405);
					}						
				} else if (view == detailButtons[i]) {
					editViews[i].requestFocus();
					launchPicker(1886, false, action, null);
				} else if (view == checkBoxes[i]) {
					// For type 4, checking box 4 counts a use for a usage dialog.
					if (action.getCode() == 4) {
						if (i == 4) {
							if (checkBoxes[i].isChecked()) {
								int usage_title = 326;
								UsageCounter.countUseDialog(this, 1, usage_title, 1);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * On first launch the state comes from the intent; on recreation from "tst", the key
	 * onSaveInstanceState writes. The selector is shown only on a first launch with no state, and
	 * a recreated activity without one shows none.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.setupLayout(icicle, R.layout.stateedit);
		initActionBar(true, 1753, 1346);

		setTitle(ResourceUtil.getString(this, 29));

		invertCheckBox = (CheckBox) findViewById(R.id.invert_checkbox);

		setupRows(7, isDarkTheme ? 49131 : 16363);
		
		for (int i = 0; i < 7; i++) {
			plusButtons[i].setOnClickListener(this);
			minusButtons[i].setOnClickListener(this);
			checkBoxes[i].setOnClickListener(this);
			conditionPickButtons[i].setOnClickListener(this);
		}
		// The grab toggle exists before setUIFromAction enables or disables it.
		grabButton = (ToggleButton) findViewById(R.id.button_grab);
		grabButton.setOnClickListener(this);

		setFooterVisible(false);

		FileUtil.setHelpText(this, R.id.word_invert, 970);

		Bundle actionBundle = null;

		if (icicle == null)
			actionBundle = getIntent().getBundleExtra("scntxt");
		else {
			actionBundle = icicle.getBundle("tst");
		}
		if (actionBundle == null) {

			if (icicle == null) {
				findViewById(R.id.content).setVisibility(View.INVISIBLE);
				showPickerDialog();
			}

		} else {

			PackedData bundleData = new PackedData(actionBundle);
			action = new ProfileContext(bundleData);

			setUIFromAction(-1);

			if (action.getCode() == 7)
				UsageCounter.countUse(this, 1300);

		}
	}

	/**
	 * Item 8 reselects the state; item 7777 (help) is added only when the state spec has a key,
	 * and both are handled in onOptionsItemSelected.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ActionBarMenus.addReselectItem(this, 8, 1182, menu);

		if (action != null && StateRegistry.getStateSpec(action.getCode()).getKey() != null) {
			ActionBarMenus.addHelpItem(this, 7777, menu);
		}

		return super.createMenu(
				menu, 363, 1665);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		phoneListener = null;
		magneticListener = null;
		grabButton = null;
		invertCheckBox = null;
		// After this point any late cell callback that reaches putCell, readCellsFromField or
		// updateCellDisplay will hit a null list, so listeners have to be stopped before
		// destruction (onPause does this).
		cellNames = null;
		cellValues = null;
		action = null;
	}

	/**
	 * Back is consumed whenever validation fails; on success returnResult has already called
	 * finish.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent ke) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// validateAndSave finishes the activity itself when it succeeds
			if (!validateAndSave())
				return true;
		}

		return super.onKeyDown(keyCode, ke);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home validates and returns; item 6 finishes without saving; item 8 reopens the selector;
		// anything else goes to the help handler.
		boolean consumed = true;
		switch (item.getItemId()) {
			case android.R.id.home:
				validateAndSave();
				break;
			case 6:
				finish();
				break;
			case 8:
				showPickerDialog();
				break;
			case 7777:
				HTMLView.show(this, buildHelpLink("sh", StateRegistry.getStateSpec(action.getCode()).getKey()),
						-1, HtmlMode.Inform);
				break;
			default:
				consumed = handleHelpItem(item, "help/sh_index.html", "activity_stateedit.html");
				break;
		}

		return consumed;
	}

	/**
	 * Monitoring for the state's own type is stopped even when it was never started; with nothing
	 * running, stopping does no more than the service lookup. The toggle is then unchecked to
	 * match.
	 */
	@Override
	public void onPause() {
		super.onPause();

		if (action != null) {
			int type = action.getCode();
			if (type == 7 || phoneListener != null)
				setCellGrabbing(false);
			if (type == 106 || magneticListener != null)
				setMagneticMonitoring(false);
		}

		grabButton.setChecked(false);
	}

	/**
	 * Only user changes update the value label of the row that owns this seek bar.
	 */
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

		if (fromUser) {
			seekBar.requestFocus();
			for (int i = 0; i < 7; i++) {
				if (seekBar.equals(seekBars[i])) {

					valueViews[i].setText(StateRegistry.getOptionValueLabel
							(resources, action.getCode(), i, seekBar.getProgress()));

					break;
				}
			}

		}
	}

	/**
	 * Unvalidated widget values are written into the state first, so a recreated activity reloads
	 * what was on screen. Nothing is saved while no state is picked.
	 */
	@Override
	protected void onSaveInstanceState(Bundle out) {
		super.onSaveInstanceState(out);
		if (action != null) {
			saveUIToAction();
			out.putBundle("tst", action.toXml(0).toBundle());
		}
	}

	/**
	 * Touching a seek bar clears focus from the view getViewForAction returns, when that view is
	 * editable.
	 */
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

		View view = getViewForAction(action);
		if (isEditable(view))
			view.clearFocus();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

}
