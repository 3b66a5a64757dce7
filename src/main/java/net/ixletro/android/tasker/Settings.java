/*
 * Runs a four-tab settings screen that loads stored preferences into widgets, checks the user's
 * edits and writes them back. It also records which kinds of setting changed as bits in the static
 * changeFlags. onCreate builds the pager and tabs and copies every stored preference into
 * defaultPrefs, which Cancel later writes back. The tab init methods fill the widget fields that
 * the load methods and save() read, so save() needs every tab's views to exist before it runs.
 * Back and Home call save(), and save() closes the screen only when every check passes. The
 * gesture calibration button samples the accelerometer for four seconds and turns the peak reading
 * into a match radius.
 */
package net.ixletro.android.tasker;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

public class Settings extends MyActivity implements
		SensorEventListener, View.OnClickListener, AdapterView.OnItemSelectedListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * String ids for the hide-status-bar spinner entries. The selected position is stored as
	 * "hideStatusBar", and applyStatusBarHiding acts on positions 1, 2 and 3.
	 */
	static final int[] hideStatusBarLabels = { 779, 1516, 1128, 1100 };

	/**
	 * String ids for the drag mode spinner entries; the selected position is stored as "dragMode".
	 */
	static final int[] dragModeLabels = { 449, 809, 1426, 319 };

	/**
	 * Only the length of this array is read here: onCreate adds one action bar tab for each entry,
	 * so it sets the tab count to four.
	 */
	private static final int[] tabLayoutIds = new int[] {
		R.id.tab_one_layout, R.id.tab_two_layout, R.id.tab_three_layout, R.id.tab_four_layout
	};

	/**
	 * One page layout per tab, listed in the same order as tabTitleIds: UI, monitor, action and
	 * misc.
	 */
	static final int[] settingsLayouts = new int[] { R.layout.settings_ui, R.layout.settings_monitor, R.layout.settings_action, R.layout.settings_misc };

	/**
	 * Resource ids of the tab titles, indexed like tabLayoutIds.
	 */
	private static final int[] tabTitleIds = new int[] { 320, 1657, 1501, 1438 };

	/**
	 * Bit mask of the kinds of setting changed since onCreate cleared it. It is static so
	 * getChangeFlags can read it without an instance. Bits seen here: 1 text size, 2 monitor, 4
	 * logging, 8 show-enable, 16 language, 32 orientation, 64 change track, 128 theme, 256
	 * beginner mode, 512 drag mode. Reset sets 1023, which is all ten bits.
	 */
	static int changeFlags = 0;

	private ViewPager viewPager;
	private SettingsPagerAdapter pagerAdapter;

	/**
	 * Parallel to checkBoxDefaults and checkBoxPrefKeys, so index i in all three describes the
	 * same box. onClick and save() pick boxes by position (0, 2, 3, 4, 8, 9, 14, 17, 21), so
	 * inserting or reordering entries breaks those handlers.
	 */
	private static final int[] checkBoxIds = { R.id.extra_logging_checkbox, R.id.docs_online_checkbox, R.id.debugsd_checkbox,
	                                           R.id.logging_enable_checkbox, R.id.monitor_fore_checkbox, R.id.workaround_checkbox,
	                                           R.id.wakeup_checkbox, R.id.toast_enable_checkbox, R.id.tips_checkbox,
	                                           R.id.lock_all_checkbox, R.id.haptic_checkbox, R.id.allow_ext_checkbox,
											   R.id.ask_profile_checkbox, R.id.animations_checkbox, R.id.show_enable_checkbox,
											   R.id.confirm_context_and_task_deletes_checkbox, R.id.confirm_profile_deletes_checkbox,
											   R.id.beginner_mode_checkbox, R.id.factory_external_cache_checkbox,
											   R.id.save_memory_checkbox, R.id.new_cell_api_checkbox,
											   R.id.monitor_not_actions_checkbox
	                                         };

	/**
	 * Used only when the key is not yet stored. Entries such as "sHapt", "aExt", "anm",
	 * "beginnerMode", "saveMemory", "newCellApi" and "notactions" match the defaults of the static
	 * readers below, so an unset value reads the same everywhere.
	 */
	private static final boolean[] checkBoxDefaults =
				{ false, false, false, false, true, false, false, true, true, false, true,
				  false, false, true, true, true, true, false, false, true, false, true };

	/**
	 * Preference key for each check box, indexed like checkBoxIds; save() writes every entry and
	 * loadCheckBoxValues reads them back.
	 */
	private static final String[] checkBoxPrefKeys =
				{ "leEnle", "avo", "dsd", "lEnable", "mFn", "workForLoc", "wakeForLoc", "tEnable", "tpEn", "lae", "sHapt", "aExt",
				  "apn", "anm", "pen", "lPEna", "lPdta", "beginnerMode", "fExtCache", "saveMemory", "newCellApi", "notactions" };

	/**
	 * Views that colourDividers tints with the theme's divider colour; ids not found in the
	 * current layout are skipped.
	 */
	private static final int[] dividerIds = { R.id.settings_divider_lock, R.id.settings_divider_localization,
	                                          R.id.settings_divider_ui_profile_list_view, R.id.settings_divider_ui_general,
	                                          R.id.settings_divider_monitor_general, R.id.settings_divider_screen_off,
	                                          R.id.settings_divider_screen_off_or_on, R.id.settings_divider_screen_on,
	                                          R.id.settings_divider_gestures, R.id.settings_divider_debug,
	                                          R.id.settings_divider_factory
                                            };

	/**
	 * Shown or hidden together by initMiscTab depending on FeatureCheck. The calls are not
	 * null-checked, so both views must exist when that method runs.
	 */
	private static final int[] factoryDividerIds = { R.id.settings_divider_factory, R.id.factory_external_cache_layout };

	/**
	 * Views hidden while beginner mode is checked. collectToggledViews stores them by index, and
	 * the beginner-mode click handler sets visibility on every slot, so each one must have been
	 * found by then.
	 */
	static final int[] toggledViewIds = { R.id.ask_profile_layout, R.id.confirm_context_and_task_deletes_layout, R.id.confirm_profile_deletes_layout, R.id.orientation_layout,
										  R.id.hide_status_bar_layout,
	                                      R.id.show_enable_layout, R.id.auto_collapse_layout, R.id.settings_divider_lock, R.id.lock_code_layout,
	                                      R.id.lock_all_layout, R.id.settings_divider_screen_on, R.id.settings_divider_screen_off_or_on,
	                                      R.id.launch_check_time_layout, R.id.custom_not_task_layout,
										  R.id.wifi_check_time_layout, R.id.bt_check_time_layout,
	                                      R.id.gps_check_time_layout, R.id.loc_check_time_layout, R.id.gps_check_timeout_layout,
	                                      R.id.off_check_time_layout, R.id.off_check_timeout_layout,
	                                      R.id.wifi_check_timeout_layout, R.id.bt_check_timeout_layout,
	                                      R.id.gesture_match_sample_rate_initial_layout, R.id.gesture_match_radius_layout,
										  R.id.gesture_match_reset_time_layout,
	                                      R.id.orientation_state_sensitivity_layout, R.id.widget_priority_layout,
	                                      R.id.max_tasks_layout, R.id.change_track_layout, R.id.debugsd_layout,
	                                      R.id.logging_enable_layout, R.id.extra_loggin_layout
                                            };

	/**
	 * Label text resource for each entry of labelIds at the same index. The ternary swaps in a
	 * different string on the alternate build, just as editLabelIds and helpTargetIds do.
	 */
	private static final int[] labelTextIds = { 710, 1173, 1139, 1486, 1486, 1982, 76, 373, 394, 279,
	                                            R.string.app_factory_name, 394, 519, 1390, 1881, 1135, 1799, 1762, 102, 503,
	                                            117, 737, 781, 271, 1659, 1191, 1228, 479, 667, 477, 870, 851, 1421, 678, 1654, 1005,
	                                            FileUtil.isAltBuild() ? 1571 : 192,
	                                            1644, 1118, 1225, 645, 1373, 1574, 1453, 127, 1923, 1727, 1858, 309, 812, 263, 829, 298,
	                                            1286, 1504, 1744, 1583, 1106, 1343, 1550, 1525, 1391, 146, 343, 1824, 393, 1807, 193,
	                                            413, 897, 865, 299
                                              };

	/**
	 * Text views relabelled by setLabels using labelTextIds at the same index; ids missing from a
	 * given tab's layout are skipped.
	 */
	private static final int[] labelIds =  {
		R.id.settings_divider_lock, R.id.settings_divider_localization, R.id.settings_divider_ui_profile_list_view,
		R.id.settings_divider_ui_general, R.id.settings_divider_monitor_general, R.id.settings_divider_screen_off_or_on,
		R.id.settings_divider_screen_off, R.id.settings_divider_screen_on,
		R.id.settings_divider_gestures, R.id.settings_divider_debug, R.id.settings_divider_factory,
		R.id.settings_accel_when_off_label, R.id.settings_prox_when_off_label,
		R.id.settings_light_when_off_label, R.id.settings_magnet_when_off_label,
		R.id.settings_pressure_when_off_label, R.id.settings_step_when_off_label,
		R.id.settings_temp_when_off_label, R.id.settings_humidity_when_off_label,
		R.id.settings_profile_textsize_label, R.id.settings_show_enable_label, R.id.settings_ask_profile_label,
		R.id.settings_confirm_context_and_task_deletes_label, R.id.settings_confirm_profile_deletes_label,
		R.id.settings_auto_collapse_label, R.id.settings_animations_label, R.id.settings_haptic_label,
		R.id.settings_tips_label, R.id.settings_orientation_label, R.id.settings_orientation_state_sensitivity_label,
		R.id.settings_lock_code_label, R.id.settings_lock_all_label, R.id.settings_lang_label,
		R.id.settings_monitor_fore_label, R.id.settings_monitor_trans_label, R.id.settings_custom_pulldown_label,
		R.id.settings_launch_check_time_label, R.id.settings_custom_not_task_label,
		R.id.settings_wifi_check_time_label, R.id.settings_bt_check_time_label,
		R.id.settings_gps_check_time_label, R.id.settings_loc_check_time_label,
		R.id.settings_gps_check_timeout_label, R.id.settings_off_check_time_label, R.id.settings_off_check_timeout_label,
		R.id.settings_wifi_check_timeout_label, R.id.settings_bt_check_timeout_label,
		R.id.settings_gesture_match_sample_rate_initial_label, R.id.settings_gesture_match_radius_label, R.id.settings_gesture_match_reset_time_label,
		R.id.settings_iterations_label, R.id.settings_algorithm_label,
		R.id.settings_focus_time_label, R.id.settings_widget_priority_label, R.id.settings_workaround_label,
		R.id.settings_wakeup_label, R.id.settings_toast_enable_label, R.id.settings_max_tasks_label,
		R.id.settings_update_check_label, R.id.settings_allow_ext_label, R.id.settings_docs_online_label,
		R.id.settings_extra_logging_label, R.id.settings_debugsd_label, R.id.settings_change_track_label,
		R.id.settings_logging_enable_label, R.id.settings_hide_status_bar_label,
		R.id.settings_drag_mode_label, R.id.theme_label, R.id.settings_beginner_mode_label,
		R.id.settings_factory_external_cache_label, R.id.settings_save_memory_label, R.id.settings_new_cell_api_label
	};

	/**
	 * Numeric fields that save() checks first, in this order. Each must be non-empty and parse as
	 * a number above zero, except the focus time field, which may be zero or negative.
	 */
	private static final int[] editIds = {
		R.id.iterations_edit, R.id.focus_time_edit, R.id.launch_check_time_edit, R.id.loc_check_time_edit,
		R.id.gps_check_time_edit, R.id.gps_check_timeout_edit, R.id.wifi_check_time_edit,
		R.id.wifi_check_timeout_edit, R.id.bt_check_time_edit,
		R.id.bt_check_timeout_edit, R.id.off_check_time_edit, R.id.off_check_timeout_edit,
		R.id.gesture_match_radius_edit, R.id.gesture_match_sample_rate_initial_edit, R.id.gesture_match_reset_time_edit
	};

	/**
	 * Names used in save()'s error messages for editIds at the same index, so the message says
	 * which field failed.
	 */
	private static final int[] editLabelIds = {
		263, 298, FileUtil.isAltBuild() ? 1571 : 192, 1373, 645, 1574, 1118, 1923, 1225, 1727, 1453, 127,
		309, 1858, 812
	};

	// help text ids, indexed like helpButtonIds

	private static final int[] helpTargetIds = {
		394, 519, 1390, 1881, 1135, 1799, 1762, 102, 309, 1858, 812, FileUtil.isAltBuild() ? 1571 : 192,
		1644, 870, 263, 1373, 645, 1574, 1118, 1923, 1225, 1727, 1453, 127, 1824, 1391, 146, 678, 1005, 1654, 1504,
		1744, 1583, 1550, 1659, 829, 1343, 1286, 1106, 298, 851, 343, 477, 897, 865, 299
	};


	/**
	 * Help buttons. onClick finds a clicked button's index here and shows helpTargetIds and
	 * helpPageIds at that index. onCreate refuses to start if this array and helpPageIds differ in
	 * length.
	 */
	private static final int[] helpButtonIds = { R.id.button_accel_when_off_help,R.id.button_prox_when_off_help, R.id.button_light_when_off_help,
		                                         R.id.button_magnet_when_off_help, R.id.button_pressure_when_off_help,
		                                         R.id.button_step_when_off_help,
		                                         R.id.button_temp_when_off_help, R.id.button_humidity_when_off_help,
		                                         R.id.button_gesture_match_radius_help, R.id.button_gesture_match_sample_rate_initial_help, R.id.button_gesture_match_reset_time_help,
		                                         R.id.button_launch_check_time_help, R.id.button_custom_not_task_help,
		                                         R.id.button_lock_code_help, R.id.button_iterations_help, R.id.button_loc_check_time_help,
		                                         R.id.button_gps_check_time_help, R.id.button_gps_check_timeout_help, R.id.button_wifi_check_time_help,
		                                         R.id.button_wifi_check_timeout_help, R.id.button_bt_check_time_help,
		                                         R.id.button_bt_check_timeout_help, R.id.button_off_check_time_help, R.id.button_off_check_timeout_help,
		                                         R.id.button_logging_enable_help, R.id.button_extra_logging_help, R.id.button_debugsd_help,
		                                         R.id.button_monitor_fore_help, R.id.button_custom_pulldown_help,
		                                         R.id.button_monitor_trans_help, R.id.button_workaround_help, R.id.button_wakeup_help,
		                                         R.id.button_toast_enable_help, R.id.button_allow_ext_help,
		                                         R.id.button_auto_collapse_help, R.id.button_algorithm_help, R.id.button_update_check_help,
		                                         R.id.button_widget_priority_help, R.id.button_max_tasks_help,
		                                         R.id.button_focus_time_help, R.id.button_lock_all_help, R.id.button_change_track_help,
		                                         R.id.button_ori_sensitivity_help, R.id.button_factory_external_cache_help,
		                                         R.id.button_save_memory_help, R.id.button_new_cell_api_help
                                               };

	/**
	 * Help page for each help button at the same index, with one entry swapped on the alternate
	 * build.
	 */
	private static final int[] helpPageIds = { 1585, 1120, 58, 738, 528, 817, 1575, 903, 540, 1089, 754,
		                                       FileUtil.isAltBuild() ? 447 : 396,
		                                       1796, 1320, 1467, 1326, 1050, 1961, 1958, 1513, 1285, 794, 1431, 1339, 1404, 665,
		                                       1815, 1323, 951, 463, 510, 1153, 1199, 1893, 1979, 377, 772, 1655, 267, 240, 1137,
		                                       165, 1142, 1115, 340, 624
                                                 };

	private Spinner algorithmSpinner;
	private EditText iterationsEdit;
	private EditText focusTimeEdit;
	EditText lockCodeEdit;
	/**
	 * The three custom notification task fields, indexed 0 to 2 to match getCustomNotTaskKey.
	 */
	EditText[] customNotTaskEdits = new EditText[3];
	private EditText launchCheckTimeEdit;
	private EditText locCheckTimeEdit;
	private EditText gpsCheckTimeEdit;
	private EditText gpsCheckTimeoutEdit;
	private EditText wifiCheckTimeEdit;
	private EditText btCheckTimeEdit;
	private EditText wifiCheckTimeoutEdit;
	private EditText btCheckTimeoutEdit;
	private EditText offCheckTimeEdit;
	private EditText offCheckTimeoutEdit;
	private EditText gestureRadiusEdit;
	private EditText gestureSampleRateEdit;
	private EditText gestureResetTimeEdit;
	private Spinner updateCheckSpinner;
	Spinner changeTrackSpinner;
	Spinner orientationSpinner;
	private Spinner oriSensitivitySpinner;
	Spinner hideStatusBarSpinner;
	Spinner dragModeSpinner;
	private Spinner proxWhenOffSpinner;
	private Spinner lightWhenOffSpinner;
	private Spinner magnetWhenOffSpinner;
	private Spinner accelWhenOffSpinner;
	private Spinner pressureWhenOffSpinner;
	private Spinner stepWhenOffSpinner;
	private Spinner tempWhenOffSpinner;
	private Spinner humidityWhenOffSpinner;
	Spinner langSpinner;
	Spinner themeSpinner;
	Spinner customPulldownSpinner;
	private SeekBar widgetPrioritySeeker;
	private SeekBar maxTasksSeeker;
	private TextView widgetPriorityValue;
	private TextView maxTasksValue;
	SeekBar autoCollapseSeeker;
	TextView autoCollapseValue;
	SeekBar profileTextsizeSeeker;
	TextView profileTextsizeValue;

	/**
	 * Filled by initCheckBoxes; a slot stays null until the tab holding that box has been set up.
	 */
	private CheckBox[] checkBoxes = new CheckBox[checkBoxIds.length];

	/**
	 * Slots stay null for ids that collectToggledViews did not find.
	 */
	View[] toggledViews = new View[toggledViewIds.length];

	private int[] customNotTaskEditIds = new int[] {
		R.id.custom_not_task_one_edit, R.id.custom_not_task_two_edit, R.id.custom_not_task_three_edit
	};

	private int[] customNotTaskChooseIds = new int[] {
		R.id.custom_not_task_one_choose, R.id.custom_not_task_two_choose, R.id.custom_not_task_three_choose
	};

	/**
	 * Fields that get a TimeFieldWatcher in addTimeWatchers.
	 */
	private int[] timeEditIds = new int[] {
		R.id.launch_check_time_edit, R.id.bt_check_time_edit, R.id.wifi_check_time_edit, R.id.gps_check_time_edit,
		R.id.loc_check_time_edit, R.id.gps_check_timeout_edit, R.id.off_check_time_edit,
		R.id.off_check_timeout_edit, R.id.wifi_check_timeout_edit,
		R.id.bt_check_timeout_edit, R.id.gesture_match_radius_edit, R.id.gesture_match_reset_time_edit, R.id.gesture_match_sample_rate_initial_edit
	};

	/**
	 * Every stored preference as it was when the screen opened; Cancel clears the store and writes
	 * these values back.
	 */
	private Bundle defaultPrefs = null;

	/**
	 * Non-null only while a language download is being watched; stopDownload unregisters it and
	 * clears the field.
	 */
	private BroadcastReceiver downloadReceiver = null;
	private ProgressDialog downloadDialog = null;

	Button langDownloadButton;

	/**
	 * Starts true when a lock code was already stored at onCreate. save() shows the lock warning
	 * prompt only while this is false and a code is stored.
	 */
	boolean lockWarningShown;
	/**
	 * Spinner positions that onItemSelected compares against, so a change flag is set only when
	 * the choice really differs from these values.
	 */
	int initialLang, initialChangeTrack, initialOrientation, initialCustomPulldown, initialDragMode, initialTheme;
	/**
	 * Drawable name of the notification icon, loaded from and saved to "cust_notification".
	 */
	String customNotification;
	SharedPreferences prefs;

	Button gestureCalibrateButton;
	ImageView notIconView;
	/**
	 * Wall-clock time when calibration started; onSensorChanged measures the four-second window
	 * from it.
	 */
	private long gestureStartTime;

	/**
	 * A non-null sensorManager marks a running calibration, so a second call does nothing.
	 * Calibration locked the screen to NOSENSOR, and setOrientation puts back the orientation the
	 * user chose.
	 */
	private void stopCalibration()
	{
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
			sensorManager = null;
			setOrientation(this);
		}
	}

	/**
	 * Largest absolute value seen on any axis since calibration started; reset to 0 each time
	 * calibration begins.
	 */
	private float maxAccel = 0f;
	/**
	 * Set only while calibration runs; onClick sets it back to null when no accelerometer is
	 * found.
	 */
	private SensorManager sensorManager = null;

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		// Tracks the peak absolute value over all three axes. Once more than 4000 ms have passed,
		// it stops listening and sets the radius to a quarter of the peak. For example, a peak of
		// 14.0 gives 3.5, which is also the default "accMR".
		final float x = event.values[0];
		final float y = event.values[1];
		final float z = event.values[2];

		if (Math.abs(x) > maxAccel) maxAccel = Math.abs(x);
		if (Math.abs(y) > maxAccel) maxAccel = Math.abs(y);
		if (Math.abs(z) > maxAccel) maxAccel = Math.abs(z);

		// Measured on every event, so the calibration ends on the first reading after four
		// seconds, not on a timer.
		long duration = System.currentTimeMillis() - gestureStartTime;

		if (duration > 4f * 1000f) {

			// Unregisters before writing the result so that no further events change maxAccel.
			stopCalibration();

			if (gestureRadiusEdit == null) {
				TaskerLog.warn("Settings", "gestureEnd: no radius edit field");
			} else gestureRadiusEdit.setText(Float.toString(maxAccel / 4f));

			FileUtil.showToast(this, 1938, new Object[] {});

			// The peak itself is committed at once as "accMax", while the radius only sits in the
			// edit field until save() runs.
			if (prefs == null) {
				TaskerLog.warn("Settings", "gestureEnd: no settings");
			} else prefs.edit().putFloat("accMax", maxAccel).commit();

			// Calibration changes monitor behaviour, so it sets the monitor bit.
			changeFlags |= 2;
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	/**
	 * Sets the monitor bit (2) and returns the whole mask after the OR.
	 */
	static int addMonitorChangeFlag(int unused)
	{
		return changeFlags |= 2;
	}

	/**
	 * Marks the lock warning as already seen on the given screen, so the next save() does not
	 * prompt again; it always returns true.
	 */
	static boolean setLockWarningShown(Settings settings, boolean shown)
	{
		settings.lockWarningShown = true;
		return true;
	}

	// offers the tasks in a menu anchored at the given view, the choice goes into target
	static void chooseTask(Settings settings, View anchor, EditText target)
	{
		// Logs whether an anchor view was passed.
		TaskerLog.debug("Settings", "have anch " + (anchor != null));

		AnchorMenu menu = new AnchorMenu(settings, anchor);

		// Loads the tasks in alphabetical order, using the selector value -2; an empty list gives
		// a toast and no menu.
		ArrayList<Task> tasks = DataStore.getForEditing(settings).getTasks(-2, TaskSort.Alpha);

		if (tasks.size() == 0) {
			FileUtil.showToast(settings, 1802, new Object[] {});
		} else {
			for (Task task : tasks)
				menu.addItem(task.getName(), task.getId(), task.getIcon(), MenuPosition.Bottom);

			// Highlights the task chosen last time ("lTsk", -1 if none), but only when there is
			// more than one item to choose from.
			if (menu.getItemCount() > 1)
				menu.markItem(settings.prefs.getInt("lTsk", -1), true, true);

			// The listener writes the chosen task into target; long names are cut in the middle so
			// both ends stay visible.
			menu.setListener(new TaskChosenListener(settings, target)).setEllipsize(TextUtils.TruncateAt.MIDDLE).show();
		}
	}

	static void initUiTab(Settings settings, ScrollView layout)
	{
		// Looks up each view through the activity, not through layout, so the UI tab must already
		// be attached when this runs.
		settings.langDownloadButton = (Button) settings.findViewById(R.id.button_lang_download);
		settings.langDownloadButton.setOnClickListener(settings);

		settings.autoCollapseSeeker = (SeekBar) settings.findViewById(R.id.auto_collapse_seeker);
		// Seven steps, 0 to 6, stored as "apl" and shown as the plain number.
		settings.autoCollapseSeeker.setMax(6);
		settings.autoCollapseSeeker.setOnSeekBarChangeListener(settings);
		settings.autoCollapseValue = (TextView) settings.findViewById(R.id.auto_collapse_value);

		settings.profileTextsizeSeeker = (SeekBar) settings.findViewById(R.id.profile_textsize_seeker);
		// Range 0 to 32. save() stores progress plus 8, so the text size runs from 8 to 40.
		settings.profileTextsizeSeeker.setMax(32);
		settings.profileTextsizeSeeker.setOnSeekBarChangeListener(settings);
		settings.profileTextsizeValue = (TextView) settings.findViewById(R.id.profile_textsize_value);

		settings.langSpinner = (Spinner) settings.findViewById(R.id.lang_spinner);
		settings.langSpinner.setAdapter(FileUtil.makeSpinnerAdapter(settings, 79));

		settings.orientationSpinner = (Spinner) settings.findViewById(R.id.orientation_spinner);
		settings.orientationSpinner.setAdapter(FileUtil.makeSpinnerAdapter(settings, 54));

		settings.hideStatusBarSpinner = (Spinner) settings.findViewById(R.id.hide_status_bar_spinner);
		settings.hideStatusBarSpinner.setAdapter(FileUtil.makeStringAdapter(settings, ResourceUtil.getStrings(settings.getResources(), hideStatusBarLabels)));

		settings.dragModeSpinner = (Spinner) settings.findViewById(R.id.drag_mode_spinner);
		settings.dragModeSpinner.setAdapter(FileUtil.makeStringAdapter(settings, ResourceUtil.getStrings(settings.getResources(), dragModeLabels)));

		settings.themeSpinner = (Spinner) settings.findViewById(R.id.theme_spinner);
		settings.themeSpinner.setAdapter(FileUtil.makeStringAdapter(settings, ThemeUtil.getThemeNames(settings)));

		settings.lockCodeEdit = (EditText) settings.findViewById(R.id.lock_code_edit);
	}

	/**
	 * Keeps each view at the same index as its id. Ids not in this layout leave their slot
	 * untouched, so calling it once per tab fills the array.
	 */
	static void collectToggledViews(Settings settings, ScrollView layout)
	{
		int i = 0;

		for (int viewId : toggledViewIds) {
			View v = layout.findViewById(viewId);
			if (v != null) settings.toggledViews[i] = v;
			i++;
		}
	}

	/**
	 * Maps the three slots 0, 1 and 2 to their keys. Any other index is logged and falls back to
	 * the third key, so index 5 would read or write "custntaskthree".
	 */
	private static String getCustomNotTaskKey(int which)
	{
		String p = null;

		switch (which) {

		case 0:
			p = "custntaskone";
			break;

		case 1:
			p = "custntasktwo";
			break;

		case 2:
			p = "custntaskthree";
			break;

		default:
			TaskerLog.error("Settings", "gmnctk: bad index: " + which);
			p = "custntaskthree";
			break;

		}

		return p;
	}

	/**
	 * Returns null when nothing is stored for that slot.
	 */
	public static String getCustomNotTask(Context context, int which)
	{
		return FileUtil.getPrefs(context).getString(getCustomNotTaskKey(which), null);
	}

	/**
	 * Checks all three slots and renames each one that matches, so duplicates are all updated.
	 * oldName must not be null because equals is called on it, and stored nulls never match.
	 */
	public static void renameCustomNotTask(Context context, String oldName, String newName)
	{
		for (int i = 0; i < 3; i++) {
			if (oldName.equals(getCustomNotTask(context, i))) {
				String key = getCustomNotTaskKey(i);
				FileUtil.getPrefs(context).edit().putString(key, newName).commit();
			}
		}
	}

	// one-time conversion of the stored "ipn" value, remembered by "ipnu"
	public static void upgradePrefs(SharedPreferences prefs, SharedPreferences flagPrefs)
	{
		// The flag is stored even when there is no "ipn" value, so a value written later is never
		// converted.
		if (!flagPrefs.contains("ipnu")) {
			if (prefs.contains("ipn")) {
				int converted = PrefValueMapper.convert(prefs.getInt("ipn", 0));
				prefs.edit().putInt("ipn", converted).commit();
			}
			flagPrefs.edit().putBoolean("ipnu", true).commit();
		}
	}

	/**
	 * The defaults of these readers match checkBoxDefaults for the same keys, so an unset
	 * preference means the same here as on the settings screen.
	 */
	public static boolean animationsEnabled(Context context)
	{
		return FileUtil.getPrefs(context).getBoolean("anm", true);
	}

	public static boolean allowExternal(Context context)
	{
		return FileUtil.getPrefs(context).getBoolean("aExt", false);
	}

	public static boolean saveMemory(Context context)
	{
		return FileUtil.getPrefs(context).getBoolean("saveMemory", true);
	}

	public static boolean useNewCellApi(Context context)
	{
		return FileUtil.getPrefs(context).getBoolean("newCellApi", false);
	}

	public static boolean monitorNotActions(Context context)
	{
		return FileUtil.getPrefs(context).getBoolean("notactions", true);
	}

	/**
	 * Flips the stored value, treating a missing key as true, so the first toggle of an unset key
	 * stores false.
	 */
	public static void togglePref(Context context, String key, boolean needIntentFiltering)
	{
		final SharedPreferences prefs = FileUtil.getPrefs(context);
		final boolean value = !prefs.getBoolean(key, true);

		prefs.edit().putBoolean(key, value).commit();
	}

	/**
	 * Lets other code read the change mask that this screen built up; it is cleared only when the
	 * screen is created again.
	 */
	public static final int getChangeFlags() { return changeFlags; }

	public static boolean hapticEnabled(Context c)
	{
		return FileUtil.getPrefs(c).getBoolean("sHapt", true);
	}

	/**
	 * Matches the orientation spinner position stored as "uiori". Position 1 means portrait and 2
	 * means landscape; 0 and any other value let the user's rotation setting decide.
	 */
	public static void setOrientation(Activity activity)
	{
		final int i = FileUtil.getPrefs(activity).getInt("uiori", 0);

		int ori = ActivityInfo.SCREEN_ORIENTATION_USER;

		switch (i) {

		case 1:
			ori = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
			break;

		case 2:
			ori = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			break;

		}

		activity.setRequestedOrientation(ori);
	}

	/**
	 * Position 3 always hides the status bar, 1 hides it only in the two scene editors, 2 only in
	 * landscape, and 0 never does. The method only ever adds the fullscreen flag and never removes
	 * it.
	 */
	public static void applyStatusBarHiding(Activity activity)
	{
		final int hideStatusBar = FileUtil.getPrefs(activity).getInt("hideStatusBar", 1);

		if (
		    (hideStatusBar == 3) ||
		    (hideStatusBar == 1) && (activity.getClass() == SceneEdit.class || activity.getClass() == SceneEditElement.class) ||
		    (hideStatusBar == 2) && (FileUtil.isLandscape(activity))
		)
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	public static boolean isBeginnerMode(SharedPreferences prefs)
	{
		return prefs.getBoolean("beginnerMode", false);
	}

	/**
	 * Copies the five value types a Bundle and the editor both support. Any other type is logged
	 * and skipped, so Cancel cannot restore it.
	 */
	private static boolean copyPrefsToBundle(SharedPreferences prefs, Bundle bundle)
	{
		for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {

			Object value = entry.getValue();
			String key = entry.getKey();

			if (value instanceof Boolean)
				bundle.putBoolean(key, (Boolean) value);
			else if (value instanceof Float)
				bundle.putFloat(key, (Float) value);
			else if (value instanceof Integer)
				bundle.putInt(key, (Integer) value);
			else if (value instanceof Long)
				bundle.putLong(key, (Long) value);
			else if (value instanceof String)
				bundle.putString(key, (String) value);
			else
				TaskerLog.error("Settings", "unhandled type set:" + "string");
		}

		return false;
	}

	/**
	 * Shows or hides the extra options that go with the notification actions check box.
	 */
	private void showNotActionsContent(boolean show)
	{
		findViewById(R.id.monitor_not_actions_content).setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs in four stages. First every field in editIds must hold a number. Then the timing rules
	 * are checked and the writes queued. Next comes the one-time lock warning. Finally a default
	 * is filled in and the screen closes. Later checks still run after an earlier one fails, so
	 * several errors can appear, but the queued writes are committed only if every check passed.
	 * Returns true only when the screen has been finished.
	 */
	final boolean save()
	{
		boolean ok = true;
		int i;

		SharedPreferences.Editor editor = prefs.edit();

		// Stops at the first bad field, so only one message is shown for this stage.
		for (i = 0; i < editIds.length && ok; i++) {

			final String s = FileUtil.getText((TextView) findViewById(editIds[i]));

			// An empty field is reported by name using editLabelIds.
			if (s.length() == 0) {
				FileUtil.showError(this, 837, new Object[] {ResourceUtil.getString(this, editLabelIds[i], new Object[] {})});
				ok = false;
				break;
			}

			// Returns null for text that is not a number; zero or below is allowed only for focus
			// time.
			Double d = FileUtil.parseDouble(s);

			if (d == null || (d <= 0 && editIds[i] != R.id.focus_time_edit)) {
				FileUtil.showError(this, 1049, new Object[] {ResourceUtil.getString(this, editLabelIds[i], new Object[] {})});
				ok = false;
				break;
			}
		}

		if (ok) {
			for (i = 0; i < 3; i++)
				editor.putString(getCustomNotTaskKey(i), FileUtil.getText((TextView) customNotTaskEdits[i]));

			// The launch check period must be at least 100; 50, for example, is refused and
			// "lperiod" is not queued.
			long lperiod = new Long(FileUtil.getText((TextView) launchCheckTimeEdit));

			if (lperiod < 100) {
				FileUtil.showError(this, 998, new Object[] {});
				ok = false;
			}

			else editor.putLong("lperiod", lperiod);

			// Wi-Fi, Bluetooth and screen-off timings are checked as one group. Either all six are
			// queued or none are.
			long wfpiod = new Long(FileUtil.getText((TextView) wifiCheckTimeEdit));
			long wip = new Long(FileUtil.getText((TextView) wifiCheckTimeoutEdit));

			long btpiod = new Long(FileUtil.getText((TextView) btCheckTimeEdit));
			long bttp = new Long(FileUtil.getText((TextView) btCheckTimeoutEdit));

			long sows = new Long(FileUtil.getText((TextView) offCheckTimeoutEdit));
			long lfdd = new Long(FileUtil.getText((TextView) offCheckTimeEdit));

			// The first rule that fails shows its message. Timeouts must stay 15 below their own
			// period and 15 below the off timeout, and the off timeout must stay 5 below the off
			// period. With the defaults (120, 10, 120, 15, off 600 and 60): 10 ≤ 105, 10 ≤ 45, 15
			// ≤ 105, 15 ≤ 45 and 60 ≤ 595, so all pass. A Wi-Fi timeout of 50 with an off timeout
			// of 60 fails, since 50 > 45.
			if (wfpiod < 25) {
				FileUtil.showToastText(this, ResourceUtil.getString(this, 505, new Object[] {}) + " " + 25, new Object[] {});
				ok = false;
			} else if (wip > wfpiod - 15) {
				FileUtil.showError(this, 1821, new Object[] {});
				ok = false;
			} else if (wip > sows - 15) {
				FileUtil.showError(this, 1507, new Object[] {});
				ok = false;
			} else if (btpiod < 25) {
				FileUtil.showError(this, 288, new Object[] {25L});
				ok = false;
			} else if (bttp > btpiod - 15) {
				FileUtil.showError(this, 515, new Object[] {});
				ok = false;
			} else if (bttp > sows - 15) {
				FileUtil.showError(this, 1220, new Object[] {});
				ok = false;
			} else if (sows > lfdd - 5) {
				FileUtil.showError(this, 943, new Object[] {});
				ok = false;
			} else if (lfdd < 25) {
				FileUtil.showToastText(this, ResourceUtil.getString(this, 18, new Object[] {}) + " " + 25, new Object[] {});
				ok = false;
			} else if (lfdd < 25) {
				FileUtil.showToastText(this, ResourceUtil.getString(this, 18, new Object[] {}) + " " + 25, new Object[] {});
				ok = false;
			} else {
				editor.putLong("sows", sows);
				editor.putLong("wfpiod", wfpiod);
				editor.putLong("wip", wip);
				editor.putLong("btpiod", btpiod);
				editor.putLong("bttp", bttp);
				editor.putLong("lfdd", lfdd);
			}

			long guped = new Long(FileUtil.getText((TextView) gpsCheckTimeEdit));
			long gupt = new Long(FileUtil.getText((TextView) gpsCheckTimeoutEdit));

			// The GPS timeout must be strictly below the GPS period; the defaults 90 and 120 pass,
			// while equal values are refused.
			if (gupt < guped) {
				editor.putLong("guped", guped);
				editor.putLong("gupt", gupt);
			} else {
				FileUtil.showError(this, 194, new Object[] {});
				ok = false;
			}

			new Long(FileUtil.getText((TextView) launchCheckTimeEdit)).longValue();

			String lcd = FileUtil.getText((TextView) lockCodeEdit);

			// Index 9 is the lock-all box ("lae"). Locking everything with an empty code is
			// refused, and the box and code are queued together.
			boolean lockAll = checkBoxes[9].isChecked();

			if (lcd.length() == 0 && lockAll) {
				FileUtil.showError(this, 1424, new Object[] {});
				ok = false;
			} else {
				editor.putBoolean("lae", lockAll);
				editor.putString("lcD", lcd);
			}

			// Gesture radius, sample rate and reset time are queued with no range checks beyond
			// the earlier greater-than-zero test.
			editor.putFloat("accMR", new Float(FileUtil.getText((TextView) gestureRadiusEdit)));
			editor.putLong("acMSr", new Long(FileUtil.getText((TextView) gestureSampleRateEdit)));
			editor.putLong("acrmd", new Long(FileUtil.getText((TextView) gestureResetTimeEdit)));

			editor.putLong("luped", new Long(FileUtil.getText((TextView) locCheckTimeEdit)));

			editor.putInt("kit", new Integer(FileUtil.getText((TextView) iterationsEdit)));
			editor.putInt("csnipD", new Integer(FileUtil.getText((TextView) focusTimeEdit)));

			// Writes every check box, so every slot must have been filled by initCheckBoxes. "lae"
			// is written again here with the same value.
			for (i = 0; i < checkBoxes.length; i++)
				editor.putBoolean(checkBoxPrefKeys[i], checkBoxes[i].isChecked());

			// The algorithm is stored by name from string array 2, using the spinner position;
			// loadActionValues turns the name back into a position with indexOf.
			editor.putString("kcph",
			                 ResourceUtil.getStringArray(this, 2)[algorithmSpinner.getSelectedItemPosition()]);

			// The language is stored as its short code taken from the same array the spinner was
			// built from.
			editor.putString("lang",
			                 ResourceUtil.getStringArray(this, R.array.languages_short)[langSpinner.getSelectedItemPosition()]);


			// These spinners store the raw position, and the load methods restore it with
			// setSelection, so the order of spinner entries is part of the stored format.
			editor.putInt("uiori", orientationSpinner.getSelectedItemPosition());
			editor.putInt("oss", oriSensitivitySpinner.getSelectedItemPosition());
			editor.putInt("hideStatusBar", hideStatusBarSpinner.getSelectedItemPosition());
			editor.putInt("dragMode", dragModeSpinner.getSelectedItemPosition());
			editor.putInt("theme", themeSpinner.getSelectedItemPosition());
			editor.putInt("sbl", customPulldownSpinner.getSelectedItemPosition());
			editor.putInt("lph", changeTrackSpinner.getSelectedItemPosition());
			editor.putString("cust_notification", customNotification);
			editor.putInt("ups", updateCheckSpinner.getSelectedItemPosition());
			editor.putInt("accelWhenOff", accelWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("proxWhenOff", proxWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("lightWhenOff", lightWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("magnetWhenOff", magnetWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("pressureWhenOff", pressureWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("tempWhenOff", tempWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("stepsWhenOff", stepWhenOffSpinner.getSelectedItemPosition());
			editor.putInt("humidityWhenOff", humidityWhenOffSpinner.getSelectedItemPosition());

			// Reads the old widget priority before anything is committed, so the widgets are
			// refreshed only when the value really changed; the default 7 matches
			// loadActionValues.
			int oldWidgetPriority = prefs.getInt("wtp", 7);
			editor.putInt("wtp", widgetPrioritySeeker.getProgress());
			editor.putInt("mqt", maxTasksSeeker.getProgress());
			editor.putInt("apl", autoCollapseSeeker.getProgress());
			// Converts the seek bar's 0 to 32 into a text size of 8 to 40. loadUiValues subtracts
			// 8 again, so the default 17 appears as progress 9.
			editor.putInt("pTs", 8 + profileTextsizeSeeker.getProgress());

			// A single failed check throws away every queued write, including those from checks
			// that passed.
			if (ok) {
				editor.commit();

				if (widgetPrioritySeeker.getProgress() != oldWidgetPriority)
					TaskerAppWidgetConfigure.updateWidgets(this);
			}
		}

		if (ok) {

			// Checks the committed value, so a code entered in this session triggers the prompt on
			// the first save. save() then returns false and the screen stays open until the prompt
			// is answered.
			if (!lockWarningShown && prefs.getString("lcD", "").length() > 0) {

				PromptDialog.createDialog(
					this,
					new ConfirmSaveListener(this),
					1634,
					ResourceUtil.getString(this, 771, new Object[]{}),
					R.string.button_label_ok,
					R.string.button_label_cancel,
					-1,
					196
				).show(this);

				ok = false;
			}
		}

		if (ok) {

			SharedPreferences prefs = this.prefs;
			SharedPreferences.Editor defEditor = null;

			// Writes 20 only when no value exists, so a value the user already has is never
			// overwritten.
			if (!prefs.contains("listMarginWidthPercent")) {

				if (defEditor == null) defEditor = prefs.edit();
				defEditor.putInt("listMarginWidthPercent", 20);

			}

			if (defEditor != null) defEditor.commit();

			// onCreate set RESULT_CANCELED first, so this is the only path that reports RESULT_OK.
			setResult(RESULT_OK, null);
			finish();
		}

		return ok;
	}

	/**
	 * Shows the download button only when the chosen language has a directory and that directory
	 * lacks its index file. A null directory keeps the button hidden.
	 */
	final void updateLangDownloadButton()
	{
		int i = langSpinner.getSelectedItemPosition();

		String[] languages = ResourceUtil.getStringArray(this, R.array.languages_short);
		String locale = languages[i];

		File lpDir = HTMLView.getLanguageDir(locale);

		int v = View.GONE;

		if (lpDir != null) {

			File lFile = new File(lpDir, HTMLView.getIndexFileName(getResources(), locale));

			if (!lFile.exists())
				v = View.VISIBLE;
		}

		langDownloadButton.setVisibility(v);
	}

	/**
	 * Shows a hint when the transparent icon is chosen together with pulldown position 0 on an SDK
	 * below 16.
	 */
	final void checkTransparentIcon()
	{
		if (customNotification.equals("icon_transparent")) {
			if (customPulldownSpinner.getSelectedItemPosition() == 0 && FileUtil.getSdkVersion() < 16)
				UsageCounter.showHint(this, 1492);
		}
	}

	/**
	 * Clears each field after releasing it, so a second call, such as the one in onPause, does
	 * nothing.
	 */
	final void stopDownload() {
		if (downloadReceiver != null) {
			unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (downloadDialog != null) {
			downloadDialog.dismiss();
			downloadDialog = null;
		}
	}

	/**
	 * Four labels whose positions, 0 to 3, are what the *WhenOff spinners store.
	 */
	public static String[] getWhenOffLabels(Resources res)
	{
		return ResourceUtil.getStrings(res, new int[]{R.string.button_label_no, 1223, R.string.button_label_yes, 1004});
	}

	/**
	 * Looks views up through the activity, so the monitor page must already be in the view tree.
	 */
	public final void initMonitorTab()
	{
		gestureCalibrateButton = (Button) findViewById(R.id.button_gesture_calibrate);
		gestureCalibrateButton.setOnClickListener(this);
		gestureCalibrateButton.setText(ResourceUtil.getString(this, 189, new Object[]{}));

		notIconView = (ImageView) findViewById(R.id.not_icon);
		notIconView.setOnClickListener(this);

		// Each choose button gets its own listener that carries its slot index 0, 1 or 2.
		for (int i = 0; i < 3; i++) {
			findViewById(customNotTaskChooseIds[i]).setOnClickListener(new CustomNotTaskChooseListener(this, i));
		}

		oriSensitivitySpinner = (Spinner) findViewById(R.id.ori_sensitivity_spinner);
		oriSensitivitySpinner.setAdapter(FileUtil.makeSpinnerAdapter(this, 21));

		pressureWhenOffSpinner = (Spinner) findViewById(R.id.pressure_when_off_spinner);
		pressureWhenOffSpinner.setAdapter(FileUtil.makeStringAdapter(this, getWhenOffLabels(getResources())));
		// Each field is assigned inside the array initialiser, so one loop can give all seven
		// spinners the same label adapter.
		Spinner[] spinners = {
				tempWhenOffSpinner = (Spinner) findViewById(R.id.temp_when_off_spinner),
				stepWhenOffSpinner = (Spinner) findViewById(R.id.step_when_off_spinner),
				humidityWhenOffSpinner = (Spinner) findViewById(R.id.humidity_when_off_spinner),
				accelWhenOffSpinner = (Spinner) findViewById(R.id.accel_when_off_spinner),
				lightWhenOffSpinner = (Spinner) findViewById(R.id.light_when_off_spinner),
				magnetWhenOffSpinner = (Spinner) findViewById(R.id.magnet_when_off_spinner),
				proxWhenOffSpinner = (Spinner) findViewById(R.id.prox_when_off_spinner)
		};
		for (Spinner s:spinners)
			s.setAdapter(FileUtil.makeStringAdapter(this, getWhenOffLabels(getResources())));

		customPulldownSpinner = (Spinner) findViewById(R.id.custom_pulldown_spinner);
		customPulldownSpinner.setAdapter(FileUtil.makeSpinnerAdapter(this, 11));

		launchCheckTimeEdit = (EditText) findViewById(R.id.launch_check_time_edit);

		for (int i = 0; i < 3; i++) {
			customNotTaskEdits[i] = (EditText) findViewById(customNotTaskEditIds[i]);
		}

		// Without the needed access, the first field shows a hint string instead of being blank.
		if (!Permissions.hasAccess(this)) {
			customNotTaskEdits[0].setHint(ResourceUtil.getString(this, 835, new Object[]{}));
		}

		locCheckTimeEdit = (EditText) findViewById(R.id.loc_check_time_edit);

		gpsCheckTimeEdit = (EditText) findViewById(R.id.gps_check_time_edit);
		gpsCheckTimeoutEdit = (EditText) findViewById(R.id.gps_check_timeout_edit);

		wifiCheckTimeEdit = (EditText) findViewById(R.id.wifi_check_time_edit);
		wifiCheckTimeoutEdit = (EditText) findViewById(R.id.wifi_check_timeout_edit);

		btCheckTimeEdit = (EditText) findViewById(R.id.bt_check_time_edit);
		btCheckTimeoutEdit = (EditText) findViewById(R.id.bt_check_timeout_edit);

		offCheckTimeEdit = (EditText) findViewById(R.id.off_check_time_edit);
		offCheckTimeoutEdit = (EditText) findViewById(R.id.off_check_timeout_edit);

		gestureRadiusEdit = (EditText) findViewById(R.id.gesture_match_radius_edit);
		gestureSampleRateEdit = (EditText) findViewById(R.id.gesture_match_sample_rate_initial_edit);
		gestureResetTimeEdit = (EditText) findViewById(R.id.gesture_match_reset_time_edit);
	}
	/**
	 * Skips ids that are not in the given layout, so it can be called once for each tab's layout.
	 */
	public final void setLabels(ScrollView layout)
	{
		for (int i = 0; i < labelIds.length; i++)
		{
			TextView tv = (TextView) layout.findViewById(labelIds[i]);

			if (tv != null) {
				tv.setText(ResourceUtil.getText(this, labelTextIds[i]));
			}
		}
	}

	/**
	 * Widget priority has a range of 0 to 10. The max-tasks seek bar keeps the SeekBar default
	 * maximum of 100.
	 */
	public final void initActionTab()
	{
		widgetPrioritySeeker = (SeekBar) findViewById(R.id.widget_priority_seeker);
		widgetPrioritySeeker.setMax(10);
		widgetPrioritySeeker.setOnSeekBarChangeListener(this);

		widgetPriorityValue = (TextView) findViewById(R.id.widget_priority_value);

		maxTasksSeeker = (SeekBar) findViewById(R.id.max_tasks_seeker);
		maxTasksSeeker.setOnSeekBarChangeListener(this);

		maxTasksValue = (TextView) findViewById(R.id.max_tasks_value);

		algorithmSpinner = (Spinner) findViewById(R.id.algorithm_spinner);
		algorithmSpinner.setAdapter(FileUtil.makeSpinnerAdapter(this, 80));

		iterationsEdit = (EditText) findViewById(R.id.iterations_edit);

		focusTimeEdit = (EditText) findViewById(R.id.focus_time_edit);

		FileUtil.checkDebugBuild();
	}
	/**
	 * Attaches only the help buttons found in this layout; onClick matches them through
	 * helpButtonIds.
	 */
	public final void setHelpListeners(ScrollView layout)
	{
		for (int i = 0; i < helpButtonIds.length; i++)
		{
			ImageButton b = (ImageButton) layout.findViewById(helpButtonIds[i]);

			if (b != null)
				b.setOnClickListener(this);
		}
	}

	/**
	 * The update check row is always made visible, while the factory rows depend on FeatureCheck.
	 */
	public final void initMiscTab()
	{
		updateCheckSpinner = (Spinner) findViewById(R.id.update_check_spinner);
		updateCheckSpinner.setAdapter(FileUtil.makeSpinnerAdapter(this, 8));
		changeTrackSpinner = (Spinner) findViewById(R.id.change_track_spinner);
		changeTrackSpinner.setAdapter(FileUtil.makeSpinnerAdapter(this, 3));

		findViewById(R.id.update_check_layout).setVisibility(View.VISIBLE);

		int visibility = FeatureCheck.isAvailable(this) ? View.VISIBLE : View.GONE;

		for (int viewId : factoryDividerIds)
			findViewById(viewId).setVisibility(visibility);
	}
	/**
	 * Stores each box at its checkBoxIds index and sends its clicks to onClick; boxes not in this
	 * layout leave their slot null.
	 */
	public final void initCheckBoxes(ScrollView layout)
	{
		for (int i = 0; i < checkBoxIds.length; i++)
		{
			CheckBox checkBox = (CheckBox) layout.findViewById(checkBoxIds[i]);

			if (checkBox != null)
			{
				checkBoxes[i] = checkBox;
				checkBoxes[i].setOnClickListener(this);
			}
		}
	}


	/**
	 * A stored text size of 17 becomes progress 9, because save() added 8 when writing it.
	 */
	public final void loadUiValues()
	{
		autoCollapseSeeker.setProgress(prefs.getInt("apl", 4));
		profileTextsizeSeeker.setProgress(prefs.getInt("pTs", 17) - 8);

		langSpinner.setSelection(FileUtil.indexOf(LanguageUtil.getLanguage(prefs), ResourceUtil.getStringArray(this, R.array.languages_short)));
		orientationSpinner.setSelection(prefs.getInt("uiori", 0));
		hideStatusBarSpinner.setSelection(prefs.getInt("hideStatusBar", 1));
		dragModeSpinner.setSelection(prefs.getInt("dragMode", 1));
		themeSpinner.setSelection(prefs.getInt("theme", ThemeUtil.defaultIndex));
		lockCodeEdit.setText(prefs.getString("lcD", ""));
	}

	/**
	 * Looks the notification icon up by drawable name in this package; the default name comes from
	 * MonitorService.
	 */
	public final void loadMonitorValues()
	{
		customNotification = prefs.getString("cust_notification", MonitorService.getDefaultIcon(this));

		int resid = getResources().getIdentifier(customNotification, "drawable", getPackageName());

		notIconView.setImageResource(resid);
		gestureRadiusEdit.setText(Float.toString(prefs.getFloat("accMR", 3.5F)));
		gestureSampleRateEdit.setText(Long.toString(prefs.getLong("acMSr", 300L)));
		gestureResetTimeEdit.setText(Long.toString(prefs.getLong("acrmd", 1200L)));

		// The defaults shown here pass save()'s timing rules unchanged, so saving without edits
		// does not fail on them.
		launchCheckTimeEdit.setText(Long.toString(prefs.getLong("lperiod", 1500L)));

		for (int i = 0; i < 3; i++)
			customNotTaskEdits[i].setText(prefs.getString(getCustomNotTaskKey(i), ""));

		locCheckTimeEdit.setText(Long.toString(prefs.getLong("luped", 30L)));

		gpsCheckTimeEdit.setText(Long.toString(prefs.getLong("guped", 120L)));
		gpsCheckTimeoutEdit.setText(Long.toString(prefs.getLong("gupt", 90L)));

		wifiCheckTimeEdit.setText(Long.toString(prefs.getLong("wfpiod", 120L)));
		wifiCheckTimeoutEdit.setText(Long.toString(prefs.getLong("wip", 10L)));

		btCheckTimeEdit.setText(Long.toString(prefs.getLong("btpiod", 120L)));
		btCheckTimeoutEdit.setText(Long.toString(prefs.getLong("bttp", 15L)));

		offCheckTimeEdit.setText(Long.toString(prefs.getLong("lfdd", 600L)));
		offCheckTimeoutEdit.setText(Long.toString(prefs.getLong("sows", 60L)));

		oriSensitivitySpinner.setSelection(prefs.getInt("oss", 0));
		customPulldownSpinner.setSelection(prefs.getInt("sbl", 0));

		proxWhenOffSpinner.setSelection(prefs.getInt("proxWhenOff", 1));
		accelWhenOffSpinner.setSelection(prefs.getInt("accelWhenOff", 1));
		lightWhenOffSpinner.setSelection(prefs.getInt("lightWhenOff", 1));
		magnetWhenOffSpinner.setSelection(prefs.getInt("magnetWhenOff", 2));
		pressureWhenOffSpinner.setSelection(prefs.getInt("pressureWhenOff", 1));
		tempWhenOffSpinner.setSelection(prefs.getInt("tempWhenOff", 2));
		stepWhenOffSpinner.setSelection(prefs.getInt("stepsWhenOff", 2));
		humidityWhenOffSpinner.setSelection(prefs.getInt("humidityWhenOff", 2));

		// On devices without notification actions the whole custom task section is hidden.
		// Otherwise its extra content follows the stored "notactions" value.
		if (DeviceInfo.supportsNotificationActions())
			showNotActionsContent(monitorNotActions(this));
		else findViewById(R.id.custom_not_task_layout).setVisibility(View.GONE);
	}

	/**
	 * Iterations default to 1001 and focus time to 2. The seek bar defaults 7 and 10 match what
	 * save() compares against.
	 */
	public final void loadActionValues()
	{
		iterationsEdit.setText(Integer.toString(prefs.getInt("kit", 1001)));
		focusTimeEdit.setText(Integer.toString(prefs.getInt("csnipD", 2)));

		widgetPrioritySeeker.setProgress(prefs.getInt("wtp", 7));
		maxTasksSeeker.setProgress(prefs.getInt("mqt", 10));

		// Finds the stored algorithm name in string array 2, falling back to a fixed default name
		// when nothing is stored.
		algorithmSpinner.setSelection(FileUtil.indexOf(prefs.getString("kcph", "PBEWithMD5And128BitAES-CBC-OpenSSL"), ResourceUtil.getStringArray(this, 2)));
	}

	public final void loadMiscValues()
	{
		updateCheckSpinner.setSelection(prefs.getInt("ups", 4));
		changeTrackSpinner.setSelection(prefs.getInt("lph", 0));
	}

	/**
	 * Skips boxes whose tab has not been set up yet, so it can run before all pages exist.
	 */
	public final void loadCheckBoxValues()
	{
		for (int i = 0; i < checkBoxes.length; i++)
			if (checkBoxes[i] != null)
				checkBoxes[i].setChecked(prefs.getBoolean(checkBoxPrefKeys[i], checkBoxDefaults[i]));
	}

	/**
	 * The colour comes from the current theme, and dividers not found on screen are skipped.
	 */
	public final void colourDividers()
	{
		final int bgColourRid = ThemeUtil.getDividerColourRes(this);

		final int colour = getResources().getColor(bgColourRid);

		for (final int dividerId : dividerIds) {
			View v = findViewById(dividerId);
			if (v != null) v.setBackgroundColor(colour);
		}
	}

	/**
	 * Each field gets its own watcher instance, and ids that are not found are skipped.
	 */
	public final void addTimeWatchers()
	{
		for (int timeEditId : timeEditIds) {
			EditText e = (EditText) findViewById(timeEditId);
			if (e != null)
				e.addTextChangedListener(new TimeFieldWatcher(this));
		}
	}

	@Override
	public void onCreate(Bundle icicle)
	{
		// Set before anything else, so any exit other than a successful save() reports a cancel.
		setResult(RESULT_CANCELED);

		super.onCreate(icicle);

		// The help arrays are indexed together in onClick; if their lengths differ, the screen
		// closes without building any UI.
		if (helpButtonIds.length != helpPageIds.length) {
			TaskerLog.error("Settings", "bad internal data");
			finish();
		} else {

			viewPager = new ViewPager(this);

			int padLeft = getResources().getDimensionPixelSize(R.dimen.args_edit_padding_left);
			int padRight = getResources().getDimensionPixelSize(R.dimen.args_edit_padding_right);

			viewPager.setPadding(padLeft, 0, padRight, 0);
			// With four pages, a limit of 3 keeps every page alive at once, so widgets from all
			// tabs stay available to save().
			viewPager.setOffscreenPageLimit(3);
			viewPager.setId(R.id.root_layout);

			setContentView(viewPager);

			pagerAdapter = new SettingsPagerAdapter(this, this, viewPager);

			ActionBarMenus.setupActionBar(this, false).setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

			// A "tno" extra in the intent picks the starting tab. Without it, the tab saved as
			// "slTab" by onPause is used, or 0.
			int tabIndex = getIntent().getIntExtra("tno", -1);

			if (tabIndex == -1)
				tabIndex = getSharedPreferences(AppConfig.uiPrefsName, Context.MODE_PRIVATE).getInt("slTab", 0);

			ActionBar actionBar = getActionBar();

			for (int i = 0; i < tabLayoutIds.length; i++) {
				pagerAdapter.addTab(actionBar.newTab().setText(ResourceUtil.getString(this, tabTitleIds[i], new Object[] {})));
			}

			pagerAdapter.notifyDataSetChanged();
			actionBar.setSelectedNavigationItem(tabIndex);

			setTitle(ResourceUtil.getString(this, 684, new Object[]{}));

			// Cleared for each opening. The snapshot is then taken so Cancel returns to the values
			// at this point.
			changeFlags = 0;
			prefs = FileUtil.getPrefs(this);

			defaultPrefs = new Bundle();
			copyPrefsToBundle(prefs, defaultPrefs);

			// A code that already exists counts as warned, so only a newly entered code triggers
			// the prompt in save().
			lockWarningShown = prefs.getString("lcD", "").length() > 0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// The menu ids 3 (cancel), 2 (reset), 0 (gestures help) and 1 (user guide) are the cases
		// handled in onOptionsItemSelected.
		ActionBarMenus.addDefaultCancelItem(this, 3, menu);

		menu.add(Menu.NONE, 2, Menu.NONE, ResourceUtil.getString(this, 1298, new Object[]{}));
		menu.add(Menu.NONE, 0, Menu.NONE, ResourceUtil.getString(this, 190, new Object[]{}));

		menu.add(Menu.NONE, 1, Menu.NONE, ResourceUtil.getString(this, 1929, new Object[]{}));

		return true;
	}

	@Override
	public void onClick(View view)
	{
		// Read once for the help-button lookup at the end. The earlier branches compare the view
		// objects themselves, which needs every checked box slot to be filled.
		int id = view.getId();

		if (checkBoxes[21].equals(view)) {
			showNotActionsContent(((CheckBox) view).isChecked());
		} else if (checkBoxes[0].equals(view)) {
			changeFlags |= 4;
			UsageCounter.showHintDialog(this, 1, 1413, 1);
		} else if (checkBoxes[17].equals(view)) {

			// Beginner mode cannot be turned on while more than one group exists; in that case the
			// box is unchecked again with a notice.
			final boolean cannotEnable =
				checkBoxes[17].isChecked() && DataStore.getInstance(this).getGroupCount() > 1;

			if (cannotEnable) {

				FileUtil.showNotice(this, 1400, new Object[]{});

				checkBoxes[17].setChecked(false);

			} else {

				// Checking the box hides every toggled view and unchecking shows them again.
				changeFlags |= 256;

				int visibility = checkBoxes[17].isChecked() ? View.GONE : View.VISIBLE;

				for (View v : toggledViews) v.setVisibility(visibility);
			}

		} else if (checkBoxes[3].equals(view)) {
			changeFlags |= 4;
		} else if (checkBoxes[2].equals(view)) {
			changeFlags |= 4;
			UsageCounter.showHintDialog(this, 1, 266, 1);
		} else if (checkBoxes[4].equals(view)) {
			changeFlags |= 2;
		} else if (checkBoxes[14].equals(view)) {
			changeFlags |= 8;
		} else if (notIconView.equals(view)) {

			HookDialog.create(
				new HelpDialogListener(this)).
			show(this);

		} else if (gestureCalibrateButton.equals(view)) {

			// Calibration needs the sensor service, a default accelerometer and a successful
			// registration; each failure shows an error instead.
			sensorManager = (SensorManager)ServiceLocator.getSystemService(this,  Context.SENSOR_SERVICE, "Settings" , "cal");

			if (sensorManager == null) {

				FileUtil.showError(this, 262, new Object[] { });

			} else {

				Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

				if (sensor == null) {
					sensorManager = null;

					FileUtil.showError(this, 1231, new Object[] { ResourceUtil.getString(this, 1024, new Object[] {}) });

				} else {

					boolean registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST);

					if (!registered) {
						FileUtil.showError(this, 1231, new Object[] { ResourceUtil.getString(this, 1024, new Object[] {}) });
					} else {

						// Locks the orientation so shaking the device during calibration does not
						// rotate the screen; stopCalibration restores it.
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);

						gestureStartTime = System.currentTimeMillis();
						maxAccel = 0f;

						FileUtil.showNotice(this, 1803, new Object[] {});
					}
				}
			}

			// Set whether or not calibration actually started.
			changeFlags |= 2;

		} else if (checkBoxes[8].equals(view)) {
			UsageCounter.showHint(this, 757);
		} else if (langDownloadButton.equals(view)) {

			// Hides the button for the whole download and cancels any earlier download before
			// registering a new receiver for this one.
			langDownloadButton.setVisibility(View.GONE);

			int i = langSpinner.getSelectedItemPosition();
			String locale = ResourceUtil.getStringArray(this, R.array.languages_short)[i];

			stopDownload();

			downloadReceiver = new DownloadReceiver(this);

			// Registered as not exported, so only broadcasts from inside the app reach the
			// receiver.
			registerReceiver(downloadReceiver, TaskerIntent.makeFilter(ResourceUtil.getString(this, 1018, new Object[]{})), Context.RECEIVER_NOT_EXPORTED);

			// If the download does not start, the button comes back. The progress dialog is
			// created only when none is open.
			if (HTMLView.startDownload(this, locale)) {
				if (downloadDialog == null) downloadDialog = HTMLView.makeDownloadDialog(this);
			} else langDownloadButton.setVisibility(View.VISIBLE);

		} else {

			// Any other click is treated as a possible help button; an index of -1 means the view
			// is not one, and nothing happens.
			final int index = FileUtil.indexIn(id, helpButtonIds);

			if (index != -1) ServiceLocator.showHelp(this, helpTargetIds[index], helpPageIds[index]);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean processed = true;
		int id = item.getItemId();

		switch (id) {

		case android.R.id.home:

			// Home saves in the same way as Back. If a check fails, the screen stays open showing
			// the error.
			save();

			break;

		case 0:		// Gestures Help

			HTMLView.show(this, "gestures.html", -1, HtmlMode.Inform);

			break;

		case 1:

			HTMLView.show(this, "index.html", -1, HtmlMode.Inform);

			break;

		case 2:		// reset

			// Reset commits straight away and reloads every tab from the now-empty store, so all
			// widgets show their defaults. Cancel afterwards still restores the snapshot from
			// onCreate.
			SharedPreferences.Editor editor = prefs.edit();
			editor.clear();
			editor.commit();

			loadUiValues();
			loadMonitorValues();
			loadActionValues();
			loadMiscValues();
			loadCheckBoxValues();

			// Every change bit is set, since any setting may now differ.
			Settings.changeFlags = 1023;

			break;

		case 3:		// Cancel

			// Clears the store before writing the snapshot back, so keys added during this session
			// are removed too.
			if (defaultPrefs != null) {

				Bundle prefsBundle = defaultPrefs;

				SharedPreferences prefs = this.prefs;
				SharedPreferences.Editor newEditor = prefs.edit();

				newEditor.clear();

				for (String key : prefsBundle.keySet()) {

					Object value = prefsBundle.get(key);

					if (value instanceof Boolean)
						newEditor.putBoolean(key, (Boolean) value);
					else if (value instanceof Float)
						newEditor.putFloat(key, (Float) value);
					else if (value instanceof Integer)
						newEditor.putInt(key, (Integer) value);
					else if (value instanceof Long)
						newEditor.putLong(key, (Long) value);
					else if (value instanceof String)
						newEditor.putString(key, (String) value);
					else
						TaskerLog.error("Settings", "unhandled type set:" + "string");

				}

				newEditor.commit();
			}

			finish();

			break;

		default:

			processed = false;
			break;
		}

		return processed;
	}

	@Override
	protected void onPause()
	{
		// Remembers the current tab so the next opening can start on it.
		SharedPreferences.Editor editor = getSharedPreferences(AppConfig.uiPrefsName, Context.MODE_PRIVATE).edit();
		editor.putInt("slTab", getActionBar().getSelectedNavigationIndex());
		editor.commit();

		// A calibration that has not reached four seconds is dropped without writing a result, and
		// the receiver is released.
		stopCalibration();
		stopDownload();

		super.onPause();
	}

	@Override
	public void onDestroy()
	{
		// Releases the pager adapter and drops references after the framework has torn down the
		// views.
		super.onDestroy();

		viewPager = null;
		pagerAdapter.release();
		pagerAdapter = null;

		defaultPrefs = null;
		downloadReceiver = null;
		downloadDialog = null;

		gestureCalibrateButton = null;

		prefs = null;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean processed = false;

		// Back saves first. If save() returns false, the key is consumed and the screen stays
		// open; otherwise the default handling runs after save() has already finished the
		// activity.
		if (keyCode == KeyEvent.KEYCODE_BACK && !save())
			processed = true;
		else processed = super.onKeyDown(keyCode, event);

		return processed;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// Adds nothing of its own to the saved state; settings that need to persist are written to
		// preferences instead.
		super.onSaveInstanceState(outState);
	}

	// SeekBar.OnSeekBarChangeListener
	@Override
	public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser)
	{
		// Mirrors each seek bar's progress in its label. Any seek bar not matched above is treated
		// as the text size bar, which shows progress plus 8 (9 shows 17) and sets bit 1.
		if (seekBar.equals(widgetPrioritySeeker)) {
			widgetPriorityValue.setText(Integer.toString(widgetPrioritySeeker.getProgress()));
		} else if (seekBar.equals(maxTasksSeeker)) {
			maxTasksValue.setText(Integer.toString(maxTasksSeeker.getProgress()));
		} else if (seekBar.equals(autoCollapseSeeker)) {
			autoCollapseValue.setText(Integer.toString(autoCollapseSeeker.getProgress()));
		} else {
			profileTextsizeValue.setText(Integer.toString(8 + profileTextsizeSeeker.getProgress()));
			changeFlags |= 1;
		}
	}

	/**
	 * Only the final progress matters, so dragging needs no start handling.
	 */
	@Override
	public void onStartTrackingTouch (SeekBar seekBar) {}

	/**
	 * Values are read in save(), so nothing happens when dragging stops.
	 */
	@Override
	public void onStopTrackingTouch (SeekBar seekBar) {}

	// onItemSelectedListener
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
	{
		// Flags are set only when the position differs from the matching initial value, so
		// reselecting the original choice sets no bit.
		int parentId = parent.getId();

		if (parentId == R.id.custom_pulldown_spinner) {

			if (pos != initialCustomPulldown) {
				changeFlags |= 2;
				checkTransparentIcon();
			}

		} else if (parentId == R.id.change_track_spinner) {

			if (pos != initialChangeTrack) {
				changeFlags |= 64;

				// Moving to a lower position, other than position 1, shows one hint and any other
				// change shows another. With an initial value of 2, position 0 shows the first
				// hint and position 1 the second.
				if (pos < initialChangeTrack && pos != 1)
					UsageCounter.showHintDialog(this, 1, 1459, 1);
				else if (pos != initialChangeTrack)
					UsageCounter.showHintDialog(this, 1, 235, 1);
			}

		}

		else if (parentId == R.id.drag_mode_spinner) {

			if (pos != initialDragMode)
				changeFlags |= 512;

		} else if (parentId == R.id.theme_spinner) {

			if (pos != initialTheme) {
				changeFlags |= 128;
				UsageCounter.showHint(this, 905);
			}

		} else if (parentId == R.id.orientation_spinner) {

			if (pos != initialOrientation)
				changeFlags |= 32;

		} else if (parentId == R.id.lang_spinner) {

			// Reads the spinner again instead of using pos. Whether or not the choice changed, the
			// download button is refreshed afterwards.
			if (langSpinner.getSelectedItemPosition() != initialLang) {

				changeFlags |= 16;

				String locale = ResourceUtil.getStringArray(this, R.array.languages_short)[langSpinner.getSelectedItemPosition()];

				if (LanguageUtil.hasUserGuide(locale))
					UsageCounter.showHint(this, 1307);
				else FileUtil.showWarningText(this, "Warning: no userguide for this language yet", new Object[] {});
			}

			updateLangDownloadButton();
		}
	}

	/**
	 * Clearing a selection changes nothing here.
	 */
	@Override
	public void onNothingSelected (AdapterView<?> parent) {}
}
