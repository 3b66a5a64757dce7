/*
 * Runs the actions of a task inside a long-lived service. executeAction takes one action with its
 * task, position and bundle, and dispatches on the action's numeric code to a handler. It returns
 * an ActionResult holding a result code: -1 for success, -3 for failure, -2 when a substitute
 * action has been attached, and -5 on one screen-timeout path. Any exception thrown inside the
 * dispatch is caught and turned into -3. Audio, speech and recording work is serialised through
 * static lock objects, so every instance of the service shares them. After each dispatch the code
 * and time of that action are recorded on the instance.
 */
package net.ixletro.android.tasker;

import android.app.AlarmManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.view.inputmethod.InputMethodManager;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Extends MyService and also implements MediaRecorder.OnErrorListener. Its static fields,
 * including the locks and the mediaRecorder, belong to the class, so state guarded by them is
 * shared by every instance. The instance fields hold per-service state such as the speech engine
 * and the last action that was run.
 */
public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {
	static File tempFile;
	private static List pendingTasks;
	private static int activeCount;
	private static boolean running;
	private static boolean paused;
	private static int counter;
	private static Object lock = new Object();
	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean busy = false;
	private static Object stateLock = new Object();
	private static Pattern pattern = null;
	private static Pattern altPattern = null;
	private static Map cache = new HashMap<>();
	/**
	 * Monitor held while the speech engine is driven (cases 559/699) and while it is stopped (case
	 * 697), so a stop never runs during a speak call on another thread.
	 */
	private static Object speechLock = new Object();
	private static Object focusLock = new Object();
	private static LocationListener locationListener = null;
	private static LocationListener gpsListener = null;
	private static Boolean falseFlag = new Boolean(false);
	/**
	 * Package-visible monitor around stopping, releasing and seeking the music player (cases 449,
	 * 451 and 453), so those steps never interleave with each other.
	 */
	static Object musicLock = new Object();
	private static MediaRecorder mediaRecorder = null;
	/**
	 * Monitor taken around stopRecording in case 657.
	 */
	private static Object recordLock = new Object();
	volatile int exitCode;
	private int focusMode = 1;
	/**
	 * Speech engine for this instance. It may be null, so case 697 checks for null before asking
	 * whether it is speaking.
	 */
	private TextToSpeech tts = null;
	private AudioManager.OnAudioFocusChangeListener focusChangeListener = null;
	private File recordFile = null;
	private boolean waiting = false;
	private boolean stopping = false;
	boolean started = false;
	TaskRunner runner = null;
	Map taskMap = new HashMap<>();
	private Map idMap = new HashMap<>();
	/**
	 * Holds -1 until the first dispatch completes. It is then set even when the dispatch threw,
	 * but not when executeAction returned early on the API-level check or the settings-group path.
	 */
	private int lastActionCode = -1;
	/**
	 * Wall-clock milliseconds at which lastActionCode was recorded, taken from
	 * System.currentTimeMillis at the end of executeAction.
	 */
	private long lastActionTime = 0L;

	// Runs a single action of a task. The result code is -1 on success and -3 on failure;
	// an action may also hand back a substitute action to run instead.
	private ActionResult executeAction(TaskAction action, Task task, int actionIndex, int profileVar) {
		// Starts as success. Any case that only performs its work and breaks, without assigning
		// result, therefore reports -1.
		int result = -1;

		// The initial 0 never reaches the caller: resultCode is overwritten at the end or on an
		// early return. substituteAction stays null unless a case below fills it in.
		ActionResult ar = new ActionResult(0, null, null);

		int code = action.getCode();
		String label = action.getName();
		try {
			// Returning here skips the lastActionCode and lastActionTime updates at the end of the
			// method.
			if (!checkApiLevel(code, label)) {
				ar.resultCode = -3;
				return ar;
			}

			// Every action in group 30 goes through one path. The action code looks up a string in
			// the settings map, and openSettings' return value becomes the result directly, so
			// neither argument is expanded.
			if (ActionSpecs.getGroup(code) == 30) {
				ar.resultCode = openSettings((String) ActionSpecs.getSettingsActionMap().get(code));
				return ar;
			}

			// Variable bundle of the task. It is passed to almost every handler so that argument
			// text can be expanded against the task's local values.
			Bundle extras = task.getBundle();

			// The first two string arguments are expanded once, before the switch, for every
			// action code, including codes that never read them. An exception thrown here is still
			// caught below and gives -3.
			String firstText = getActionString(this, 0, action, extras);
			String secondText = getActionString(this, 1, action, extras);

			TaskerLog.logInfo("E", "switch on ac " + code);

			switch (code) {
			case 15:
				result = showLockOverlay(label, action, task.getPriority(), extras);
				break;
			case 16:
				result = lockDevice();
				break;
			case 18:
				result = killApp(action.getAppArg(0), action.getBoolArg(1).isOn());
				break;
			case 20:
			case 22:
				result = launchApp(label, action, extras);
				break;
			case 25:
				goHome(action, extras);
				break;
			case 30:
			case 35:
				result = waitFor(action, code, profileVar, extras);
				break;
			case 38:
			case 300:
			case 806:
				break;
			case 39:
				// Same handler as case 15, but it passes task.getMaxIndex() instead of the
				// priority. The action's counter advances only when the overlay reports -1.
				result = showLockOverlay(label, action, task.getMaxIndex(), extras);
				if (result == -1)
					action.incrementCounter();
				break;
			case 41:
				sendSms(label, action, extras);
				break;
			case 42:
				result = composeSms(label, action, extras);
				break;
			case 46:
				result = createScene(label, getActionText(action, 0, task), extras);
				break;
			case 47:
				// Integer arguments 1 and 4 index enum arrays; an out-of-range index throws and
				// ends as -3 in the catch. The eighth argument is true only for the task's last
				// action. For example, with 5 actions, index 4 gives 4 >= 4, which is true.
				result = showScene(normaliseSceneName(getActionText(action, 0, task)),
						ActivityWindowType.values()[action.getIntArg(1).getValue()],
						readIntParam(action, 2, true, true, extras),
						readIntParam(action, 3, true, true, extras),
						ShowSceneMode.values()[action.getIntArg(4).getValue()],
						resolveArg(action, 5),
						resolveArg(action, 6),
						actionIndex >= task.getActionCount() - 1,
						task.getPriority(),
						task.isJsiTask() && task.getJsiCode().startsWith("JSI:"),
						task.isBlocked(),
						task.isJsiTask() ? task.getJsiCode() : null,
						extras);
				break;
			case 48:
				result = hideScene(normaliseSceneName(getActionText(action, 0, task)),
						ShowSceneMode.values()[action.getIntArg(1).getValue()]);
				break;
			case 49:
				result = destroyScene(normaliseSceneName(getActionText(action, 0, task)));
				break;
			case 50:
				{
					// evaluateIntArg returns Integer.MAX_VALUE when the argument cannot be read.
					// The element is set only for a real value, so the sentinel gives -3 without
					// touching the scene.
					int value = evaluateIntArg(action, 2, extras);
					if (value != Integer.MAX_VALUE && SceneElements.setElementInt(this, getActionText(action, 0, task),
							getActionText(action, 1, task), value)) {
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 51:
				if (!SceneElements.setElementTextStyled(this, getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 3, task), ElementTextStyle.values()[getChoiceIndex(action, 2)])) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 53:
				{
					// The evaluated value indexes ElementMode directly. Any value outside that
					// enum's range, the MAX_VALUE sentinel included, throws and becomes -3 in the
					// catch.
					int value = evaluateIntArg(action, 2, extras);
					if (!SceneElements.setElementMode(this, getActionText(action, 0, task), getActionText(action, 1, task),
							ElementMode.values()[value], getActionText(action, 3, task))) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 54:
				if (!SceneElements.setElementText(this, getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 2, task))) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 55:
				if (!SceneElements.setElementColours(this, getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 2, task), getActionText(action, 3, task))) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 56:
				{
					int value = evaluateIntArg(action, 2, extras);
					if (value != Integer.MAX_VALUE && SceneElements.setElementIntAndText(this, getActionText(action, 0, task),
							getActionText(action, 1, task), value, getActionText(action, 3, task))) {
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 57:
			case 58:
				{
					// Argument 5 is a timeout in milliseconds. When the run succeeds and the
					// timeout is positive, this thread sleeps that long and result stays -1. A
					// timeout of 0 skips the wait.
					int timeoutMS = evaluateIntArg(action, 5, extras);
					if (timeoutMS != Integer.MAX_VALUE && runActionTask(code, getActionText(action, 0, task),
							getActionText(action, 1, task), action.getIntArg(2).getValue(),
							evaluateIntArg(action, 3, extras), evaluateIntArg(action, 4, extras), timeoutMS)) {
						if (timeoutMS > 0) {
							waitMillis(timeoutMS);
							break;
						}
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 59:
				result = applyOrientation(action.getIntArg(0).getValue());
				break;
			case 60:
				{
					// The image is resolved before the numeric checks. An empty image passes null
					// to styleElement; otherwise a 72 by 72 bitmap is made from it.
					ImageRef image = action.getImageArg(8).resolve(this, extras);
					int value = evaluateIntArg(action, 5, extras);
					int value2 = evaluateIntArg(action, 6, extras);
					if (value2 != Integer.MAX_VALUE && value != Integer.MAX_VALUE && !SceneElements.styleElement(this,
							getActionText(action, 0, task), getActionText(action, 1, task), getActionText(action, 2, task),
							getActionText(action, 3, task), value, getActionText(action, 4, task), value2,
							getActionText(action, 7, task), image.isEmpty() ? null : image.toBitmap(this, 72, 72), true)) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 61:
				{
					// The vibrator service is checked before the duration is read, so a missing
					// service reports error 1175 even when the duration argument is also invalid.
					if (ServiceLocator.getService(this, "vibrator", "E", "exevib") == null) {
						reportError(1175, new Object[0]);
						result = -3;
						break;
					}
					int duration = evaluateIntArg(action, 0, extras);
					if (duration == Integer.MAX_VALUE) {
						result = -3;
						break;
					}
					FileUtil.vibrate(this, (long) duration);
					break;
				}
			case 62:
				{
					// Any running vibration is cancelled first. The first text is parsed into a
					// timing pattern, and the repeat index -1 plays that pattern once without
					// repeating.
					Vibrator vibrator = (Vibrator) ServiceLocator.getService(this, "vibrator", "E", "exevibp");
					if (vibrator == null) {
						reportError(1175, new Object[0]);
						result = -3;
						break;
					}
					vibrator.cancel();
					vibrator.vibrate(ActionSpecs.parseIntList(firstText), -1);
					break;
				}
			case 63:
				if (!SceneElements.setElementPair(getActionText(action, 0, task), getActionText(action, 1, task),
						getActionText(action, 2, task), getActionText(action, 3, task))) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 64:
				{
					// The evaluated integer selects the MapOp constant directly, so its range must
					// match MapOp.values(); anything outside it throws and gives -3.
					int opIndex = evaluateIntArg(action, 2, extras);
					if (!SceneElements.setElementMapped(getActionText(action, 0, task), getActionText(action, 1, task),
							MapOp.values()[opIndex], getActionText(action, 3, task))) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 65:
				{
					int value = evaluateIntArg(action, 3, extras);
					if (value != Integer.MAX_VALUE && SceneElements.animateElement(this, getActionText(action, 0, task),
							getActionText(action, 1, task), action.getBoolArg(2).getValue(), value)) {
						// On success with a positive duration, the thread waits out the animation,
						// and result stays -1.
						if (value > 0) {
							waitMillis(value);
							break;
						}
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 66:
				{
					ImageRef image = action.getImageArg(2).resolve(this, extras);
					if (!SceneElements.setElementImage(this, getActionText(action, 0, task), getActionText(action, 1, task), image)) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 67:
				if (!SceneElements.setElementIndex(getActionText(action, 0, task), getActionText(action, 1, task),
						action.getIntArg(2).getValue() - 1)) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 68:
				result = testScene(action, extras);
				break;
			case 69:
				result = querySceneElement(action, extras);
				break;
			case 71:
				{
					int value = readIntParam(action, 2, true, true, extras);
					if (value != Integer.MAX_VALUE && SceneElements.resizeElement(this, getActionText(action, 0, task),
							getActionText(action, 1, task), value)) {
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 73:
				result = focusSceneElement(action, extras);
				break;
			case 90:
				result = placeCall(action, extras);
				break;
			case 95:
			case 97:
			case 99:
				result = mediaButtonAction(action, firstText, secondText);
				break;
			case 100:
				search(action, extras);
				break;
			case 101:
				result = takePhoto(action, task.getPriority(), extras);
				break;
			case 102:
				{
					// A null file means resolveFile rejected the path, so the write is not
					// attempted and the action fails with -3.
					File file = resolveFile(firstText, label, true, true, false);
					if (file == null) {
						result = -3;
						break;
					}
					if (!isSuccess(FileUtil.writeText(file, secondText))) {
						reportMessage(1670, new Object[]{file.getName()});
						break;
					}
					result = -1;
					break;
				}
			case 104:
				{
					// The text is parsed as a URI and passed through withHttpScheme before the
					// VIEW intent is launched.
					Uri uri = WebElement.withHttpScheme(Uri.parse(firstText));
					launchIntent(new Intent("android.intent.action.VIEW", uri));
					break;
				}
			case 105:
				result = setClipboard(firstText, action.getBoolArg(1).isOn());
				break;
			case 109:
				result = setWallpaper(label, action, extras);
				break;
			case 111:
			case 250:
				playSoundEffect(label, action, extras);
				break;
			case 112:
				runScript(getActionText(action, 0, task), action.getBoolArg(1).isOn(),
						action.getStringArg(2).getValue(), extras);
				break;
			case 113:
				result = setTetherState(label, action.getBoolArg(0).getValue());
				// Any result other than -1 is reported through message 1532 with the action label.
				// The result itself is kept unchanged.
				if (result != -1)
					reportMessage(1532, new Object[]{label});
				break;
			case 114:
				result = setUsbTetherState(label, action.getBoolArg(0).getValue());
				if (result != -1)
					reportMessage(1532, new Object[]{label});
				break;
			case 116:
			case 118:
				result = runHttpRequest(action, task);
				break;
			case 119:
				result = openMap(action, secondText, expandText(action.getStringArg(4).getValue(), task), extras);
				break;
			case 123:
				result = runShell(getActionText(action, 0, task), readIntParam(action, 1, true, false, extras),
						resolveArg(action, 2), getExpandedArg(action, 3, extras), getExpandedArg(action, 4, extras),
						getExpandedArg(action, 5, extras), task.getTaskId(), task.hasExtras(), extras);
				break;
			case 124:
				// The target path is fixed as "/system"; only the mode comes from argument 1.
				result = remount("/system", resolveArg(action, 1));
				break;
			case 125:
				{
					Intent i = new Intent("android.intent.action.SEND");
					// The first text becomes the recipient array by splitting on commas, so "a,b"
					// gives two entries. The recipients and the subject are added only when their
					// texts are non-empty, while the body is always added.
					if (firstText.length() > 0)
						i.putExtra("android.intent.extra.EMAIL", firstText.split(","));
					if (secondText.length() > 0)
						i.putExtra("android.intent.extra.SUBJECT", secondText);
					i.putExtra("android.intent.extra.TEXT", expandText(action.getStringArg(2).getValue(), task));
					i.setType("message/rfc822");
					startIntentWithFlags(i, false);
					break;
				}
			case 126:
				result = doReturn(action, task);
				break;
			case 129:
			case 131:
				result = runJavaScript(action, task.getPriority(), Task.getTaskLabel(task, "task"), task.getTaskId(), extras);
				break;
			case 130:
				result = performTask(label, action, task, extras, ar);
				break;
			case 133:
				result = setTaskerIcon(label, action, extras);
				break;
			case 134:
				result = queryAction(action.getStringArg(0).getValue());
				break;
			case 135:
				result = gotoAction(label, action, task, actionIndex, extras);
				break;
			case 136:
			case 177:
			case 808:
			case 822:
				{
					// resolveToggle combines the current setting with the action's toggle value to
					// get the value to write. The follow-up steps run only when code 808 was
					// written successfully on an SDK below 19.
					int target = resolveToggle(FileUtil.readSetting(getContentResolver(), code), action.getBoolArg(0).getValue());
					// The && chain short-circuits, so putIntSetting is always called first. When
					// it returns false, or for any other code or SDK, the result is -1.
					if (putIntSetting(code, target) && code == 808 && FileUtil.getSdkInt() < 19) {
						waitMillis(100L);
						if (target == 0) {
							int timeout = FileUtil.readSetting(getContentResolver(), 810);
							if (timeout >= 0) {
								// When the new value is 0 and stored setting 810 is non-negative,
								// this builds a substitute 810 action. Its boolean arguments 1–3
								// are all on, which makes case 810 skip its 20 floor and use the
								// legacy path on these SDKs. result stays -1.
								ar.substituteAction = new TaskAction(810);
								ar.substituteAction.setIntArg(0, timeout);
								ar.substituteAction.setBoolArg(1, true);
								ar.substituteAction.setBoolArg(2, true);
								ar.substituteAction.setBoolArg(3, true);
							}
							break;
						}
						// For a non-zero target there is no substitute. After a second 100 ms
						// pause the power-widget broadcast is sent instead.
						waitMillis(100L);
						sendPowerWidgetBroadcast("99");
						break;
					}
					result = -1;
					break;
				}
			case 137:
				{
					int taskId = task.getTaskId();
					if (task.isJsiTask()) {
						task.getJsiCode();
					}
					result = stopTask(action, extras, taskId);
					break;
				}
			case 138:
				setPreference(action, extras);
				break;
			case 139:
				MonitorService.setRunning(this, false);
				break;
			case 140:
				TaskerAppWidgetConfigure.setWidgetTask(this, firstText, secondText);
				break;
			case 150:
				if (!AutoSync.isAvailable(this)) {
					reportError(1283, new Object[0]);
					break;
				}
				// The current state is passed to resolveToggle as 1 or 0, and sync is enabled
				// exactly when the returned target equals 1.
				AutoSync.setEnabled(this, resolveToggle(AutoSync.isEnabled() ? 1 : 0, action.getBoolArg(0).getValue()) == 1);
				break;
			case 152:
				if (!TaskerAppWidgetConfigure.updateWidget(this, firstText, null, action.getImageArg(1))) {
					TaskerLog.logWarn("E", "Couldn't set widget " + firstText + " label");
					break;
				}
				result = -1;
				break;
			case 155:
				if (!TaskerAppWidgetConfigure.updateWidget(this, firstText, secondText, null)) {
					TaskerLog.logWarn("E", "couldn't set widget " + firstText + " icon");
					break;
				}
				result = -1;
				break;
			case 156:
				result = setLanguage(label, action, extras);
				break;
			case 159:
				result = setProfileStatus(label, firstText, action.getIntArg(1).getValue());
				break;
			case 171:
				result = playBeep(label, action, extras);
				break;
			case 172:
				result = playMorse(label, action, extras);
				break;
			case 185:
				result = playMusicFile(label, action, extras);
				break;
			case 187:
				result = playMusicDir(label, action, extras);
				break;
			case 188:
				result = skipTrack(label, action, extras);
				break;
			case 189:
			case 190:
			case 191:
			case 193:
				result = setAlarmState(label, action, extras);
				break;
			case 192:
				result = setAlarmClock(label, action.getIntArg(0).getValue(), secondText, action.getIntArg(2).getValue(),
						task.getTaskId(), task.isJsiTask() ? task.getJsiCode() : null);
				break;
			case 194:
				result = addSceneMarker(normaliseSceneName(getActionText(action, 0, task)), getChoiceIndex(action, 1),
						action.getStringArg(2).getValue(), extras);
				break;
			case 195:
				if (!SceneElements.controlWebElement(this, getActionText(action, 0, task), getActionText(action, 1, task),
						WebControlOp.values()[action.getIntArg(2).getValue()], getExpandedArg(action, 3, extras), extras)) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 252:
				result = setLight(label, action);
				break;
			case 254:
			case 256:
			case 258:
			case 296:
			case 301:
				result = setSystemToggle(code, action.getBoolArg(0).getValue());
				break;
			case 259:
				putSystemToggle(action.getBoolArg(0).getValue(), "notification_light_pulse");
				break;
			case 294:
				result = setBluetooth(label, action);
				break;
			case 295:
				{
					BluetoothAdapter adapter = getBluetoothAdapter();
					if (adapter == null) {
						reportError(1266, new Object[0]);
						break;
					}
					if (!adapter.setName(firstText)) {
						reportError(1532, new Object[]{label});
						break;
					}
					result = -1;
					break;
				}
			case 303:
			case 304:
			case 305:
			case 306:
			case 307:
			case 308:
			case 309:
			case 311:
				result = setVolume(evaluateIntArg(action, 0, extras), ActionSpecs.getAudioStream(code), action);
				break;
			case 310:
				result = setSilentMode(label, action);
				break;
			case 312:
				result = setDoNotDisturb(label, action);
				break;
			case 323:
				result = setNetworkMode(label, action);
				break;
			case 331:
				setAutoBrightness(action);
				break;
			case 332:
				{
					LocationManager locationManager = (LocationManager) ServiceLocator.getService(this, "location", "E", "exegps");
					if (locationManager == null) {
						TaskerLog.logError("E", ResourceUtil.getString(this, 1839, new Object[0]));
						result = -3;
						break;
					}
					int current;
					if (locationManager.isProviderEnabled("gps")) {
						current = 1;
					} else {
						current = 0;
					}
					// The state is changed only by the broadcast, and only when the resolved
					// target differs from the current provider state. Either way result stays -1.
					if (current != resolveToggle(current, action.getBoolArg(0).getValue())) {
						sendPowerWidgetBroadcast("3");
						break;
					}
					result = -1;
					break;
				}
			case 333:
				{
					int current = FileUtil.readSetting(getContentResolver(), code);
					int target = resolveToggle(current, action.getBoolArg(0).getValue());
					TaskerLog.logInfo("E", "set airplane mode from -> to " + current + " -> " + target);
					// The setting is written before the broadcast. The "state" extra is true for
					// any non-zero target.
					putIntSetting(code, target);
					Intent i = new Intent("android.intent.action.AIRPLANE_MODE");
					i.putExtra("state", target != 0);
					sendBroadcast(i);
					break;
				}
			case 341:
			case 342:
			case 343:
			case 344:
			case 345:
			case 346:
			case 347:
			case 348:
			case 349:
				result = runTest(label, code, action, extras);
				break;
			case 355:
				result = pushArray(label, getExpandedArg(action, 0, extras), evaluateIntArg(action, 1, extras),
						getActionText(action, 2, task), resolveArg(action, 3), extras);
				break;
			case 356:
				result = popArray(label, getExpandedArg(action, 0, extras), evaluateIntArg(action, 1, extras),
						action.getStringArg(2).getValue(), extras);
				break;
			case 357:
				result = clearArray(action, extras);
				break;
			case 369:
				result = processArray(action, extras);
				break;
			case 371:
				{
					// Integer argument 0 indexes ServiceActions.ACTIONS; an index outside that
					// array throws and gives -3.
					startService(new Intent(ServiceActions.ACTIONS[action.getIntArg(0).getValue()]));
					break;
				}
			case 395:
				{
					Intent intent = new Intent("com.latedroid.juicedefender.action.TOGGLE_ENABLED")
							.putExtra("enabled", action.getBoolArg(0).isOn())
							.putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name));
					TaskerLog.logInfo("E", "JD: " + intent.toString());
					TaskerLog.logExtras("JD Extras", intent);
					sendBroadcast(intent);
					break;
				}
			case 400:
				result = moveFile(label, action, extras);
				break;
			case 404:
				result = copyDir(label, action, extras);
				break;
			case 405:
				result = copyFile(label, action, extras);
				break;
			case 406:
				result = removeFile(label, action, extras);
				break;
			case 408:
				result = deleteDir(label, action, extras);
				break;
			case 409:
				result = makeDir(label, action, extras);
				break;
			case 410:
				result = writeFile(label, action, extras);
				break;
			case 412:
				result = listFiles(label, getActionText(action, 0, task), getActionText(action, 1, task),
						resolveArg(action, 2), resolveArg(action, 3), getExpandedArg(action, 4, extras),
						task.hasExtras() ? task.getExtras() : null, extras);
				break;
			case 415:
			case 416:
				{
					File file = resolveFile(firstText, label, false, true, false);
					if (file == null) {
						result = -3;
						break;
					}
					try {
						// An empty level, or one still starting with "%", gives 0. Otherwise the
						// text is parsed, so "9" gives 9, and "x" throws NumberFormatException,
						// which reports message 672 and leaves result at -1.
						zipFile(label, code, file,
								secondText.length() != 0 && !secondText.startsWith("%") ? new Integer(secondText).intValue() : 0,
								action.getStringArg(2).getValue(), extras);
						break;
					} catch (NumberFormatException nfe) {
						reportMessage(672, new Object[]{label, action.getStringArg(0).getValue()});
						break;
					}
				}
			case 417:
				result = readFile(label, action, task.hasExtras() ? task.getExtras() : null, extras);
				break;
			case 420:
				result = writeTextFile(label, action, firstText, extras);
				break;
			case 422:
				result = openFile(label, action, firstText);
				break;
			case 423:
				result = browseFiles(action.getStringArg(0).getValue(), action.getStringArg(1).getValue());
				break;
			case 425:
				TaskerLog.logInfo("E", "do wifi");
				result = setWifiState(label, action.getBoolArg(0).getValue(), true);
				break;
			case 426:
				result = setWifiHotspot(label, action);
				break;
			case 427:
			case 820:
				{
					putIntSetting(code, action.getIntArg(0).getValue());
					break;
				}
			case 428:
			case 429:
			case 434:
			case 435:
				{
					boolean directory;
					// The four codes form a table: 434 and 435 work on directories, 428 and 434
					// encrypt, and 429 and 435 decrypt.
					if (code != 434 && code != 435) {
						directory = false;
					} else {
						directory = true;
					}
					boolean encrypt;
					if (code != 434 && code != 428) {
						encrypt = false;
					} else {
						encrypt = true;
					}
					boolean encryptOption;
					// Boolean argument 3 matters only when encrypting; for the decrypt codes this
					// flag is always false.
					if (encrypt && action.getBoolArg(3).isOn()) {
						encryptOption = true;
					} else {
						encryptOption = false;
					}
					// The third argument is false only for 435. The fourth and fifth arguments are
					// the directory flag and its inverse.
					File file = resolveFile(firstText, label, code != 435, directory, !directory);
					if (file == null) {
						result = -3;
						break;
					}
					// The passphrase is forgotten afterwards whenever boolean argument 2 differs
					// from the encrypt flag. Encrypting with it off, or decrypting with it on,
					// gives clearKey 1.
					int clearKey = encrypt != action.getBoolArg(2).isOn() ? 1 : 0;
					File[] files;
					// For a directory, only files passing the filter for this direction are
					// listed. A single file is used as given when encrypting or when it already
					// tests as encrypted; otherwise its ".tec" form is used.
					if (file.isDirectory()) {
						files = file.listFiles(encrypt ? new PlainFileFilter(this) : new EncryptedFileFilter(this));
					} else {
						files = new File[1];
						if (encrypt) {
							files[0] = file;
						} else if (Passphrases.isEncrypted(file)) {
							files[0] = file;
						} else {
							files[0] = FileUtil.withExtension(file, ".tec");
						}
					}
					int needsKey = 0;
					// First pass, with the final cryptFile flag true. It stops at the first file
					// returning true and decides only whether a passphrase prompt may be needed.
					for (int idx = 0; idx < files.length; idx++) {
						if (FileUtil.cryptFile(files[idx], secondText, encrypt, encryptOption, true)) {
							needsKey = 1;
							break;
						}
					}
					// no passphrase known yet: ask for one instead of running this action
					if (needsKey != 0 && !Passphrases.hasKey(secondText)) {
						TaskerLog.logInfo("E", "subsitute action: enter passphrase");
						ar.substituteAction = new TaskAction(436);
						ar.substituteAction.setStringArg(0, ResourceUtil.getString(this, 560, new Object[0]));
						ar.substituteAction.setStringArg(1, secondText);
						ar.substituteAction.setBoolArg(2, encrypt);
						ar.substituteAction.setIntArg(5, 120);
						ar.substituteAction.setIntArg(4, DialogStyle.getDefault());
						// The prompt is built as a code-436 action, the case that calls
						// storeAtPositionChecked with argument indexes 5, 4 and 6. The result -2
						// marks that a substitute is attached.
						result = -2;
						break;
					}
					int failed = 0;
					// Second pass, with the final flag false. It stops at the first file that
					// fails, so later files in the list are not processed.
					for (int idx = 0; idx < files.length; idx++) {
						if (!FileUtil.cryptFile(files[idx], secondText, encrypt, encryptOption, false)) {
							failed = 1;
							break;
						}
					}
					if (failed != 0) {
						reportError(encrypt ? 1723 : 154, new Object[0]);
						result = -3;
					} else {
						result = -1;
					}
					// The passphrase is kept only when clearKey is 0 and the operation succeeded
					// or was an encryption. A failed decryption, or clearKey 1, always forgets it.
					if (clearKey == 0 && (failed == 0 || encrypt)) {
						break;
					}
					Passphrases.forget(secondText);
					break;
				}
			case 433:
				{
					setRadioState(action.getBoolArg(0).getValue());
					break;
				}
			case 436:
				result = storeAtPositionChecked(action, 5, 4, 6, task.getPriority(), extras);
				break;
			case 437:
				Passphrases.forget(firstText);
				break;
			case 439:
				result = setSyncState(label, action.getBoolArg(0).getValue());
				break;
			case 440:
				{
					AlarmManager alarmManager = (AlarmManager) ServiceLocator.getService(this, "alarm", "E", "exetz");
					if (alarmManager != null) {
						alarmManager.setTimeZone(firstText);
						break;
					}
					// result is -1 on both paths: after setting the zone, and when the alarm
					// service is missing.
					result = -1;
					break;
				}
			case 442:
				result = sendToggle(action.getIntArg(0).getValue() == 0, secondText);
				break;
			case 443:
				{
					int command = action.getIntArg(0).getValue();
					if (action.getBoolArg(1).isOn()) {
						pressMediaKey(command);
						break;
					}
					sendMediaCommand(command);
					break;
				}
			case 444:
				result = mediaControl(action, extras);
				break;
			case 445:
				result = playMusic(label, action, extras);
				break;
			case 447:
				playRingtone(label, firstText, action, extras);
				break;
			case 449:
				// Stopping and releasing happen under musicLock. The break inside the synchronized
				// block leaves the switch and releases the monitor.
				synchronized (musicLock) {
					stopMusic(this, true);
					if (action.getBoolArg(0).isOn()) {
						releasePlayer();
					}
					result = -1;
					break;
				}
			case 450:
				setPlaybackFlags(action.getBoolArg(0).isOn(), action.getBoolArg(1).isOn(), action.getBoolArg(2).isOn());
				break;
			case 451:
			case 453:
				synchronized (musicLock) {
					int n = evaluateIntArg(action, 0, extras);
					if (n == Integer.MAX_VALUE) {
						result = -3;
					} else {
						// The sentinel gives -3 without touching the player. Otherwise the first
						// seekPlayer argument is true only for code 451.
						seekPlayer(code == 451, n);
						result = -1;
					}
					break;
				}
			case 455:
				{
					playMusicDirectory(label, action, extras);
					break;
				}
			case 456:
				{
					String[] actions = ResourceUtil.getStringArray(this, 45);
					sendBroadcast(new Intent(actions[action.getIntArg(0).getValue()])
							.putExtra("tag", getString(net.ixletro.android.tasker.R.string.app_name))
							.putExtra("reply", false));
					break;
				}
			case 457:
				{
					int settingId = ActionSpecs.toSettingId(action.getIntArg(0).getValue());
					SettingStore.store(this, settingId, SettingStore.parse(this, settingId, secondText));
					break;
				}
			case 458:
				{
					int index = action.getIntArg(0).getValue();
					String[] actions = ResourceUtil.getStringArray(this, 92);
					Intent intent = new Intent(actions[index]);
					// The first four entries of string array 92 are started as services; any later
					// index is launched as an activity through launchIntent.
					if (index < 4) {
						TaskerLog.logInfo("E", label + ": start service: " + intent.getAction());
						startService(intent);
						break;
					}
					TaskerLog.logInfo("E", label + ": start activity: " + intent.getAction());
					launchIntent(intent);
					break;
				}
			case 459:
				result = sendCommand(label, firstText);
				break;
			case 490:
				FileUtil.setSystemFlag(this, action.getIntArg(0).getValue() == 0);
				break;
			case 511:
				if (RadioSwitch.isSupported(this)) {
					boolean current = RadioSwitch.isOn(this);
					boolean target = resolveToggleFlag(current, action.getBoolArg(0).getValue());
					if (target != current) {
						// setOn is called only when the resolved target differs from the current
						// state. An unsupported device leaves result at -1.
						RadioSwitch.setOn(this, target);
					}
					break;
				}
				result = -1;
				break;
			case 512:
				if (ModeSwitch.isSupported(this)) {
					ModeSwitch.setOn(this, action.getIntArg(0).getValue() == 0);
					break;
				}
				result = -1;
				break;
			case 513:
				sendBroadcast(new Intent("android.intent.action.CLOSE_SYSTEM_DIALOGS"));
				break;
			case 523:
			case 525:
			case 536:
			case 538:
				result = showNotification(action, firstText, secondText, extras);
				break;
			case 543:
				result = setIdleState(action, extras);
				break;
			case 544:
				result = setPowerState(action, extras);
				break;
			case 545:
				result = setVariableFromTask(label, action, task, extras);
				break;
			case 546:
				result = setLocationMode(action, extras);
				break;
			case 547:
				result = setVariableFromExpr(this, label, action, true, extras);
				if (result != -1)
					TaskerLog.logWarn("E", label + ": " + action.getStringArg(0).getValue() + ": failed, not numeric ?");
				break;
			case 548:
				flashText(null, firstText, action.getBoolArg(1).isOn() ? 1 : 0);
				break;
			case 549:
				{
					String varName = getExpandedArg(action, 0, extras);
					if (varName == null) {
						result = -3;
						break;
					}
					ActionLauncher.launch(this, varName, action.getBoolArg(1).isOn(), false, true, extras);
					break;
				}
			case 550:
				result = storeAtPositionChecked(action, 4, 3, 5, task.getPriority(), extras);
				break;
			case 551:
				result = storeAtPositionChecked(action, 3, 2, 4, task.getPriority(), extras);
				break;
			case 552:
				result = storeAtPositionChecked(action, 7, 6, 8, task.getPriority(), extras);
				break;
			case 553:
				sendBroadcast(new Intent("com.zegoggles.smssync.BACKUP"));
				break;
			case 555:
				sendSettingBroadcast(action.getIntArg(0).getValue(), 43);
				break;
			case 556:
				sendBroadcast(new Intent(BroadcastActions.ACTIONS[action.getIntArg(0).getValue()]));
				break;
			case 558:
				sendBroadcast(new Intent("org.damazio.notifier.service.UserReceiver.USER_MESSAGE")
						.putExtra("title", firstText).putExtra("description", secondText));
				break;
			case 559:
			case 699:
				{
					int speechPitch = evaluateIntArg(action, 3, extras);
					int speechRate = evaluateIntArg(action, 4, extras);
					if (speechPitch != Integer.MAX_VALUE && speechRate != Integer.MAX_VALUE) {
						// 0 means default; each step away from 5 changes the factor by 0.2
						float pitch = 1.0F + ((speechPitch == 0 ? 5.0F : speechPitch) - 5.0F) * 0.2F;
						float rate = 1.0F + ((speechRate == 0 ? 5.0F : speechRate) - 5.0F) * 0.2F;
						// The break inside this synchronized block exits the switch, so
						// setTextToSpeech's result is kept and the lines after the if are skipped.
						synchronized (speechLock) {
							result = setTextToSpeech(label, action, firstText, secondText, pitch, rate, extras);
							break;
						}
					}
					result = -1;
					break;
				}
			case 566:
				result = setAlarm(label, evaluateIntArg(action, 0, extras), evaluateIntArg(action, 1, extras),
						evaluateArg(action, 2, extras), resolveArg(action, 3));
				break;
			case 567:
				result = insertCalendarEvent(action, extras);
				break;
			case 568:
				showDialogs(action.getIntArg(0).getValue(), DialogModes.modes, true);
				break;
			case 590:
				result = splitVariable(action, task, extras);
				break;
			case 592:
				result = joinVariable(label, action, task, extras);
				break;
			case 595:
				result = storeAtPositionChecked(action, 6, 5, 7, task.getPriority(), extras);
				break;
			case 596:
				result = convertVariable(label, getExpandedArg(action, 0, extras), action.getIntArg(1).getValue(),
						action.getStringArg(2).getValue(), task.hasExtras() ? task.getExtras() : null, extras);
				break;
			case 597:
				result = sectionVariable(label, getExpandedArg(action, 0, extras), readIntParam(action, 1, true, false, extras),
						readIntParam(action, 2, true, false, extras), action.getBoolArg(3).isOn(),
						getExpandedArg(action, 4, extras), extras);
				break;
			case 598:
				result = searchReplace(label, action, extras);
				break;
			case 599:
				sendSettingBroadcast(action.getIntArg(0).getValue(), 6);
				break;
			case 643:
				{
					int index = action.getIntArg(0).getValue();
					String actionName = AvailabilityActions.ACTIONS[index];
					Intent intent = new Intent(actionName);
					// The availability extra is added only for index 0. Its value is read from
					// AvailabilityActions.STATES using integer argument 1.
					if (index == 0) {
						intent.putExtra("EXTRA_AVAILABILITY", AvailabilityActions.STATES[action.getIntArg(1).getValue()]);
					}
					sendBroadcast(intent);
					break;
				}
			case 657:
				synchronized (recordLock) {
					stopRecording(true);
					result = -1;
					break;
				}
			case 664:
				result = runJavaFunction(label, action, task.getMaxIndex(), extras);
				break;
			case 665:
				{
					runJavaObject(action, task.getMaxIndex(), extras);
					break;
				}
			case 697:
				synchronized (speechLock) {
					// Stopping happens only when the engine exists and is speaking. The "shutUp"
					// event is sent only in that case, yet the result is -1 either way.
					if (tts != null && tts.isSpeaking()) {
						tts.stop();
						notifySpeechEvent("shutUp", null, false);
					}
					result = -1;
					break;
				}
			case 701:
				result = setDisplayValue(action.getIntArg(0).getValue(), evaluateIntArg(action, 1, extras));
				break;
			case 702:
				result = runCommandWithValue(expandText(action.getStringArg(0).getValue(), task), evaluateIntArg(action, 1, extras));
				break;
			case 703:
				{
					int button = action.getIntArg(0).getValue();
					// The button index picks one entry from this inline key table for the shell
					// command. An index outside 0–7 throws and becomes -3. Any non-zero shell
					// return value, or a 3-second timeout, also gives -3.
					if (Shell.exec(true, 3000L, "input keyevent " + (new int[]{4, 5, 27, 6, 82, 25, 24, 84})[button]) != 0) {
						result = -3;
						break;
					}
					result = -1;
					break;
				}
			case 721:
			case 740:
			case 741:
			case 742:
			case 760:
			case 761:
			case 762:
			case 793:
				result = setDeviceState(code, action, extras);
				break;
			case 731:
				restartMonitor();
				break;
			case 732:
			case 733:
			case 734:
				result = handleCall(code, label, action);
				break;
			case 735:
				setPhoneMode(action.getIntArg(0).getValue());
				break;
			case 775:
				result = cancelAlarm(label, action, extras);
				break;
			case 776:
				result = setAlarmTimer(label, action, extras);
				break;
			case 779:
				result = setStatusText(action, firstText);
				break;
			case 794:
			case 795:
				result = runCodedAction(code, action, extras);
				break;
			case 804:
				{
					InputMethodManager inputManager = (InputMethodManager) ServiceLocator.getService(this, "input_method", "E", "exeimm");
					if (inputManager == null) {
						reportErrorText(ResourceUtil.getString(this, 156, new Object[0]), new Object[0]);
						break;
					}
					inputManager.showInputMethodPicker();
					break;
				}
			case 810:
				{
					int value = evaluateIntArg(action, 0, extras);
					if (value == Integer.MAX_VALUE) {
						result = -3;
						break;
					}
					// Values below 20 are raised to 20 unless boolean argument 1 is on. For
					// example, 10 with the flag off becomes 20, and 10 with it on stays 10.
					int timeout = value < 20 && !action.getBoolArg(1).isOn() ? 20 : value;
					// The legacy flag is 1 only on SDK below 19 with boolean argument 3 on.
					int legacyFlag = FileUtil.getSdkInt() < 19 && action.getBoolArg(3).isOn() ? 1 : 0;
					// && binds tighter than ||, and putIntSetting always runs first. The result is
					// -5 whenever the legacy flag is 0, or when the write failed and boolean
					// argument 2 is off.
					if (!putIntSetting(code, timeout) && !action.getBoolArg(2).isOn() || legacyFlag == 0) {
						result = -5;
						break;
					}
					// Only on the legacy path: a successful applyTimeout is followed by a 200 ms
					// pause and the power-widget broadcast before reporting -1.
					if (applyTimeout(1, task.getPriority(), 1, action, extras)) {
						waitMillis(200L);
						sendPowerWidgetBroadcast("99");
						result = -1;
						break;
					}
					result = -3;
					break;
				}
			case 812:
				{
					int seconds = readIntParam(action, 0, true, false, extras);
					int minutes = readIntParam(action, 1, true, false, extras);
					int hours = readIntParam(action, 2, true, false, extras);
					if (seconds != Integer.MAX_VALUE && minutes != Integer.MAX_VALUE && hours != Integer.MAX_VALUE) {
						int timeoutSecs;
						if (ActionSpecs.isNeverTimeout(action)) {
							// 2147482 × 1000 = 2,147,482,000, which still fits below
							// Integer.MAX_VALUE, so the millisecond product written at 1191 stays
							// positive.
							timeoutSecs = 2147482;
						} else {
							// Seconds are summed from all three fields. For example, 0 h, 2 min
							// and 30 s give 150, written as 150000 ms.
							timeoutSecs = hours * 3600 + (minutes * 60 + seconds);
						}
						TaskerLog.logInfo("E", label + ": set to " + timeoutSecs * 1000 + "ms");
						putIntSetting(code, timeoutSecs * 1000);
						break;
					}
					result = -3;
					break;
				}
			case 815:
				result = setDisplayOption(label, action, extras);
				break;
			case 877:
				result = sendIntent(label, action, extras);
				break;
			case 888:
			case 890:
				result = incDecVariable(this, action, true, extras);
				if (result != -1)
					TaskerLog.logWarn("E", label + ": " + action.getStringArg(0).getValue() + ": failed, not numeric ?");
				break;
			case 900:
				result = runQuery(action, firstText, secondText);
				break;
			case 901:
				openAction(action);
				break;
			case 902:
				result = runCodeAction(action, extras);
				break;
			case 903:
				result = startVoiceRecognition(firstText, action.getIntArg(1).getValue(),
						evaluateIntArg(action, 2, extras), evaluateIntArg(action, 3, extras));
				break;
			case 904:
				if (!startIntentWithFlags(new Intent("android.intent.action.VOICE_COMMAND"), true)) {
					result = -3;
					break;
				}
				result = -1;
				break;
			case 909:
				playSystemSound(action);
				break;
			case 910:
				applyDeviceSetting(label, action);
				break;
			case 911:
				setKeyguard(firstText, action.getBoolArg(1).isOn());
				break;
			case 915:
				result = launchComponent(action.getIntArg(0).getValue(), getActionText(action, 1, task),
						evaluateIntArg(action, 2, extras), evaluateIntArg(action, 3, extras));
				break;
			case 941:
				result = storeAtPositionChecked(action, 2, 1, 3, task.getPriority(), extras);
				break;
			case 987:
				if (!FileUtil.launchDeviceAdmin(this)) {
					reportError(156, new Object[0]);
					result = -3;
					break;
				}
				result = -1;
				break;
			case 988:
				setStatusBar(action.getBoolArg(0).getValue(), action.getBoolArg(1).isOn());
				break;
			case 989:
				setScreenMode(action.getIntArg(0).getValue());
				break;
			case 999:
				result = runTestCommand(firstText, evaluateIntArg(action, 1, extras));
				break;
			default:
				// Codes not matched above go to the plugin handler when ActionSpecs.isPluginCode
				// accepts them. Any other code is only logged and still returns -1.
				if (ActionSpecs.isPluginCode(code)) {
					result = firePluginAction(action, task, extras);
					break;
				}
				TaskerLog.logError("E", "unknown  action code: " + code);
				result = -1;
				break;
			}
		} catch (Exception e) {
			reportPrefsError(3, label, e);
			TaskerLog.logInfo("E", action.getDisplayText(getResources()));
			result = -3;
		}
		// Runs after both normal completion and the catch, so even a failed action becomes the
		// last recorded action.
		lastActionCode = code;
		lastActionTime = System.currentTimeMillis();
		ar.resultCode = result;
		return ar;
	}
}
