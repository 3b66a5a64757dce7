/*
 * Carries out single task actions for a service that runs a queue of tasks. Each handler reads its
 * arguments from a TaskAction, evaluating text and integer slots against the task's variable
 * Bundle, and returns -1 on success or -3 on failure. An integer slot that fails to evaluate comes
 * back as Integer.MAX_VALUE, and every handler checks for it before acting. The image actions
 * share one static bitmap guarded by cacheLock: a load fills it, mode and transform actions
 * replace it, and save writes it out and may release it. Shutdown goes through joinWorkThread and
 * then exeThreadTidyUp, which stops the worker, logs the killed tasks and quits the looper.
 */
package net.ixletro.android.tasker;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.util.Base64;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

	static File storedFile;
	private static int storedCount;
	private static int storedIndex;

	// guards cachedBitmap, used by the image load, edit and save actions
	private static Object cacheLock = new Object();
	// bitmap loaded by the image actions and edited in place
	private static volatile Bitmap cachedBitmap = null;

	private static volatile boolean busy = false;

	private static Pattern pattern = null;
	private static Pattern altPattern = null;

	private static Map cache = new HashMap<>();

	private static Object queueLock = new Object();
	private static Object stateLock = new Object();

	/**
	 * Membership checks in isRunning synchronize on this set itself, so code that adds or removes
	 * names should lock the same object.
	 */
	private static volatile Set activeIds = new HashSet<>();
	private static int lastId = -1;

	SharedPreferences prefs;
	volatile int currentState;
	private TextToSpeech tts = null;
	private long timestamp = -1L;
	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private File currentFile = null;
	List tasks = new ArrayList<>();
	/**
	 * Set to true by joinWorkThread; exeThreadTidyUp reads it to decide whether waiting scenes
	 * must be destroyed.
	 */
	Boolean timeToLeave = false;
	WorkerThread workThread = null;
	/**
	 * Group names the queue is waiting on; entries that start with "Scene Group " name a scene and
	 * are destroyed on exit.
	 */
	volatile Set waitingGroups = new HashSet<>();

	/**
	 * Builds a clock-app timer intent from the length in slot 0, the message in slot 1 and the UI
	 * flag in slot 2.
	 */
	private int setTimer(TaskAction a, Bundle vars) {
		int result = -3;
		
		final int secs = evaluateIntArg(a, 0, vars);

		// MAX_VALUE means the length would not evaluate, so no intent is sent and the result stays
		// -3.
		if (secs != Integer.MAX_VALUE) {
		
			final String message = evalArg(a, 1, vars);
		
			boolean containsSkipUi =
					isSlotActive(a, 2);
			
			Intent i = new Intent(android.provider.AlarmClock.ACTION_SET_TIMER);
			// A zero or negative length leaves EXTRA_LENGTH out, so the clock app chooses the
			// length itself.
			if (secs > 0)
				i.putExtra(android.provider.AlarmClock.EXTRA_LENGTH, secs);
			// The flag is inverted: an active slot 2 means the timer UI is shown.
			i.putExtra(android.provider.AlarmClock.EXTRA_SKIP_UI, !containsSkipUi);
			if(message.length() > 0)
				i.putExtra(android.provider.AlarmClock.EXTRA_MESSAGE, message);

			// The action succeeds only if the intent was actually started.
			if (startIntentWithFlags(i, true))
				result = -1;
		}

		return result;
	}

	/**
	 * Maps 0 to night mode off, 1 to on, and any other value to automatic.
	 */
	private void setNightMode(int nightModeWanted) {
		final UiModeManager uimm = (UiModeManager) SystemServices.getService(this, Context.UI_MODE_SERVICE, "E", "dnm");
		final int current = uimm.getNightMode();
		int wanted = UiModeManager.MODE_NIGHT_AUTO;
		switch (nightModeWanted) {
			case 0:
				wanted = UiModeManager.MODE_NIGHT_NO;
				break;
			case 1:
				wanted = UiModeManager.MODE_NIGHT_YES;
				break;
		}
		TaskerLog.logInfo("E","night: cur: " + current + " wanted: " + wanted);
		// Writing only on a change skips a redundant call when the mode already matches.
		if (current != wanted)
			uimm.setNightMode(wanted);
	}

	private static boolean isRunning(String name) {
		synchronized (activeIds) {
			return activeIds.contains(name);
		}
	}

	/**
	 * Loads the icon or image from slot 0 into the shared bitmap, scaled to the square size in
	 * slot 1.
	 */
	private int loadIcon(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		// Any earlier bitmap is dropped first, so a failed load leaves no image loaded rather than
		// the old one.
		releaseBitmap();

		int targetSize = evaluateIntArg(a, 1, vars);

		if (targetSize != Integer.MAX_VALUE) {
			IconRef icon = a.getLocationArg(0).resolve(this, vars);
			// A size of zero or less passes -1 for both dimensions instead of a target size.
			final int fixedWidth = targetSize > 0 ? targetSize : -1;
			final int fixedHeight = fixedWidth;

			try {
				synchronized (cacheLock) {
					cachedBitmap = icon.load(this, fixedWidth, fixedHeight, "exe/doLoadImage");
					if (cachedBitmap == null)
						TaskerLog.logWarn("E", "no bitmap from icon " + icon.getUri(this));
					else {
						Uri uri = icon.getUri(this);
						result = -1;

						// EXIF orientation is applied only to file URIs and only when slot 2 is
						// active; its result replaces the -1.
						if (uri != null && "file".equals(uri.getScheme())
								&& isSlotActive(a, 2)) {
							result = applyExifOrientation(caller, uri, vars);
						}
					}
				}
			}
			catch (OutOfMemoryError oome) {
				TaskerLog.logWarn("E", caller + ": oom");
			}
			catch (Exception e) {
				TaskerLog.logException("E", caller, e);
			}
		}

		return result;
	}

	private int copyFile(TaskAction a, Bundle vars) {
		int result = -3;

		String srcPathName = evalArg(a, 0, vars);
		String dstPathName = evalArg(a, 1, vars);
		
		if (BundleUtil.copy(srcPathName, dstPathName, isSlotActive(a, 2)))
			result = -1;

		return result;
	}

	/**
	 * The multiply is done in long: 3,000,000 secs gives 3,000,000,000 ms, which would overflow an
	 * int.
	 */
	private static long futureMillis(int secs) {
		return System.currentTimeMillis() + (secs * 1000L);
	}

	private static String identity(String s) {
		return s;
	}
	
	/**
	 * Reads a one-character prefix followed by a number: "o100" gives 100, "o200" logs and gives
	 * -1, and "o" alone gives -1. Only 0 to 127 inclusive is accepted.
	 */
	private static int parseVelocity(String part) {
		int velocity = -1;
		if (part.length() == 1)
			TaskerLog.logWarn("E", "ignoring empty velocity in " + part);
		else {
			String velop = part.substring(1);
			Integer v = FileUtil.parseInt(velop);
			if (v == null)
				TaskerLog.logWarn("E", "bad o spec: " + velop);
			else {
				if (v >= 0 && v <= 127)
					velocity = v;
				else
					TaskerLog.logWarn("E", "bad velocity index: " + v);
			}
		}
		
		return velocity;
	}


	/**
	 * Slot 0 picks a BitmapUtils.filter variant and slot 1 supplies its numeric parameter. Mode 4
	 * ignores that parameter, but it must still evaluate.
	 */
	private int applyImageMode(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		synchronized (cacheLock) {
			if (cachedBitmap == null)
				TaskerLog.logWarn("E", caller + ": no image loaded");
			else {
				Bitmap newBitmap = null;

				int param = evaluateIntArg(a, 1, vars);

				if (param != Integer.MAX_VALUE) {
					try {
						switch (getIntParam(a, 0)) {
							case 0:
								newBitmap = BitmapUtils.filter(cachedBitmap, param);
								break;
							case 1:
								newBitmap = BitmapUtils.filter(cachedBitmap, 3, false, param);
								break;
							case 2:
								newBitmap = BitmapUtils.filter(cachedBitmap, 2, false, param);
								break;
							case 3:
								newBitmap = BitmapUtils.filter(cachedBitmap, 1, false, param);
								break;
							case 4:
								newBitmap = BitmapUtils.filter(cachedBitmap);
								break;
							case 5:
								newBitmap = BitmapUtils.filter(cachedBitmap, 0, true, param);
								break;
							default:
								TaskerLog.logWarn("E", caller + ": unknown mode");
								break;
						}
						// The shared bitmap is replaced only when the filter produced one;
						// otherwise the old image stays and the result is -3.
						if (newBitmap != null) {
							cachedBitmap = newBitmap;
							result = -1;
						}
					} catch (OutOfMemoryError e) {
						TaskerLog.logWarn("E", caller + ": oom");
					}
				}
			}
		}
		return result;
	}

	private int setWidget(TaskAction a, Bundle vars) {
		String uriText = evalArg(a, 0, vars);
		
		// Slot 1 is turned into a TaskTimer by ordinal; a false return from performAction fails
		// the action.
		if (!TaskerAppWidgetConfigure.performAction(this, TaskTimer.fromOrdinal(getIntParam(a, 1)), uriText, null))
			return -3;

		return -1;
	}

	/**
	 * Delays the service by the "lmp" preference in milliseconds, 1000 when unset.
	 */
	static void applyLmpDelay(ExecuteService service) {
		service.scheduleDelay((long) service.prefs.getInt("lmp", 1000));
	}

	private int saveImage(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		synchronized (cacheLock) {
			if (cachedBitmap == null)
				TaskerLog.logWarn("E", caller + ": no image loaded");
			else {
				// The release flag is read up front, but the bitmap is released only after a
				// successful compress.
				boolean release = isSlotActive(a, 2);

				File file = getFile(
						evalArg(a, 0, vars),
						caller, false, true, false);

				int quality = readIntParam(this, a, 1, true, true, vars);
				
				// Only 1 to 100 is accepted; an unevaluated quality (MAX_VALUE) lands in the "bad
				// quality" branch.
				if (quality <= 0 || quality > 100)
					TaskerLog.logWarn("E", caller + ": bad quality " + quality);
				else if (quality != Integer.MAX_VALUE && file != null &&
						BitmapUtils.compress(cachedBitmap, file, BitmapUtils.imageFormat(file), quality)) {
					result = -1;

					if (release)
						releaseBitmap();
				}
			}
		}

		return result;
	}
	

	private int setAlarmTime(TaskAction a, Bundle vars) {
		int result = -3;
		
		String uriText = evalArg(a, 0, vars);
		
		// Hour, minute, month and day come from slots 1 to 4; any MAX_VALUE aborts with -3.
		int hour = runTask(a, 1, true, false, vars);
		int minute = runTask(a, 2, true, false, vars);
		int month = runTask(a, 3, true, false, vars);
		int day = runTask(a, 4, true, false, vars);

		
		if (hour != Integer.MAX_VALUE && minute != Integer.MAX_VALUE && month != Integer.MAX_VALUE && day != Integer.MAX_VALUE) {
			// The array is ordered day, month, minute, hour, the reverse of the slot order.
			final int vals[] = new int[] { day, month, minute, hour };
			if (TaskerAppWidgetConfigure.performAction(this, WidgetAction.SetTime, uriText, vals))		
				result = -1;
		}
			
		return result;
	}

	/**
	 * Sets timeToLeave, then stops the worker thread. If the worker is blocked or waiting, the
	 * join is retried after 500 ms through ExecuteServiceRunner so the caller is not blocked.
	 * Otherwise it joins until workThread is cleared. new Handler() needs a Looper on the calling
	 * thread.
	 */
	final void joinWorkThread()
	{
		synchronized (timeToLeave) {
			TaskerLog.logInfo("E", "join: set timeToLeave");

			timeToLeave = true;

			if (workThread == null)
				TaskerLog.logInfo("E", "joinWorkThread: null, maybe it was never created");
			else {
				workThread.interrupt();

				Thread.State state = FileUtil.threadState(workThread);

				if (state != null &&
					(state.equals(Thread.State.BLOCKED) || state.equals(Thread.State.WAITING) || state.equals(Thread.State.TIMED_WAITING)))
				{
					TaskerLog.logInfo("E", "workthread blocked, try again in 500ms");
					new Handler().postDelayed(	new ExecuteServiceRunner(this),
												500L);
				}
				else {
					// The loop retries the join if this thread is interrupted, so workThread is
					// cleared only after the worker has really ended.
					while (workThread != null) {
						try {
							TaskerLog.logInfo("E", "join");
							workThread.join();
							TaskerLog.logInfo("E", "joined");
							workThread = null;
						} catch (InterruptedException e) {
							TaskerLog.logInfo("E", "interrupted during thread join");
						}
					}
				}
			}
		}
	}
	
	/**
	 * The size is read under the tasks monitor, the same lock exeThreadTidyUp uses while walking
	 * the list.
	 */
	final int taskCount()
	{
		int result = 0;
		synchronized(tasks) {
			result = tasks.size();
		}
		return result;
	}

	/**
	 * Replaces the shared bitmap with a rotated, flipped, resized or cropped copy, chosen by the
	 * action code. The old bitmap is recycled only after the new one exists.
	 */
	private int transformImage(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		synchronized (cacheLock) {
			if (cachedBitmap == null) {
				TaskerLog.logWarn("E", caller + ": no image loaded");
			} else {
				int w = cachedBitmap.getWidth();
				int h = cachedBitmap.getHeight();
				int x = 0;
				int y = 0;
				Matrix m = new Matrix();
				boolean doit = true;

				switch (a.getCode()) {
					case 191:
						int direction = getIntParam(a, 0);
						// Slot 1 counts 45-degree steps from one: 0 gives 45, 3 gives 180;
						// direction 1 turns the other way.
						int deg = 45 * (getIntParam(a, 1) + 1);
						if (direction == 1)
							deg = 0 - deg;
						m.postRotate(deg);
						break;
					case 190:
						direction = getIntParam(a, 0);
						// Direction 0 mirrors left to right; any other value mirrors top to
						// bottom.
						if (direction == 0)
							m.preScale(-1, 1);
						else
							m.preScale(1, -1);
						break;
					case 193:
						final int targetW = evaluateIntArg(a, 0, vars);
						final int targetH = evaluateIntArg(a, 1, vars);

						if(targetW == Integer.MAX_VALUE || targetH == Integer.MAX_VALUE)
							doit = false;
						else {    
							final float aspect = (float)w/h;
							int resizeWidth = targetW;
							int resizeHeight = targetH;

							TaskerLog.logInfo("E", "old: " + w + "*" + h
												 + " new " + resizeWidth + "*" + resizeHeight
												 + " aspect: " + aspect);

							// A non-positive side is derived from the aspect ratio: a 400x200
							// image with target 100x0 has aspect 2.0, so the height becomes 50. If
							// both sides are non-positive, nothing is done and the result is -3.
							if (resizeWidth <= 0) {
								if (resizeHeight <= 0)
									doit = false;
								else
									resizeWidth = (int)(resizeHeight * aspect);
							}
							else {
								if (resizeHeight <= 0)
									resizeHeight = (int)(resizeWidth / aspect);
							}

							TaskerLog.logInfo("E", "new " + resizeWidth + "*" + resizeHeight + " aspect: " + aspect);
							if (doit) {
								// A resize to the current size succeeds without creating a new
								// bitmap.
								if (resizeWidth != w || resizeHeight != h) {
									m.postScale((float)resizeWidth / w, (float)resizeHeight / h);
								}
								else {
									doit = false;
									result = -1;
								}
							}
						}
						break;
					case 189:
						final int left = readIntParam(this, a, 0, true, true, vars);
						final int right = readIntParam(this, a, 1, true, true, vars);
						final int top = readIntParam(this, a, 2, true, true, vars);
						final int bottom = readIntParam(this, a, 3, true, true, vars);
						// The crop values are percentages cut from each edge. For w=200, left 10
						// and right 20: x=20, and the width becomes 200 - (40 + 20) = 140.
						x = (int)(w * (left / 100.0f));
						w -= (int)(w * (right / 100.0f)) + x;
						y = (int)(h * (top / 100.0f));
						h -= (int)(h * (bottom / 100.0f)) + y;

						if (w <= 0 || h <= 0) {
							TaskerLog.logWarn("E", caller + ": bad resolved dimensions: "
									+ x + "," + y + " " + w + "x" + h);
							doit = false;
						}
						// A null matrix makes createBitmap copy the region without any transform.
						m = null;
						break;
				}

				Bitmap result1 = null;
				if (doit) {
					try {
						result1 = Bitmap.createBitmap(cachedBitmap, x, y, w, h, m, true);
					} catch (OutOfMemoryError e) {
						TaskerLog.logWarn("E", caller + ": oom");
					}
				}

				if (result1 != null) {
					cachedBitmap.recycle();
					cachedBitmap = result1;
					result = -1;
				}
			}
		}
		return result;
	}

	
	/**
	 * Writes one monitor preference picked by slot 0. Slot 1 is the numeric value and slot 2 the
	 * boolean value. Timing values are checked against the related stored timeouts first; any
	 * error logs, returns -3 and writes nothing.
	 */
	private int setPref(String caller, TaskAction a, Bundle vars) {
		int result = -1;

		final int pref = getIntParam(a, 0);
		final int value = evaluateIntArg(a, 1, vars);
		final boolean bValue = isSlotActive(a, 2);

		String name = null;
		String errorMsg = null;
		
		boolean isLong = true;
		boolean isBoolean = false;
		
		// Current timeouts, with their defaults, are read once for the cross-checks below.
		final long timeoutWifi = prefs.getLong("wip", 10L);
		final long timeoutBt = prefs.getLong("bttp", 15L);
		final long timeoutOff = prefs.getLong("sows", 60L);
		final long periodOff = prefs.getLong("lfdd", 600L);

		switch (pref) {
			case 10:
				isLong = false;
				name = "csnipD";
				break;
			case 11:
				isLong = false;
				isBoolean = true;
				name = "workForLoc";
				break;
			case 12:
				isLong = false;
				isBoolean = true;
				name = "wakeForLoc";
				break;
			case 13:
				isLong = false;
				isBoolean = true;
				name = "mFn";
				// The write and the change notice are skipped when the stored value already
				// matches.
				if (bValue == prefs.getBoolean("mFn", true))
					name = null;
				break;
			case 0:
				if (value < 100L)
					errorMsg = "min value 100";
				else if (errorMsg == null)
					name = "lperiod";
				break;
			case 2:
				// For example, with the wifi timeout at 10, a value of 25 passes, since 10 is not
				// greater than 25 - 15.
				if (value < 25L)
					errorMsg = "wifi check time must be at least 25 secs";
				else if (timeoutWifi > value - 15) 
					errorMsg = "wifi check time must be at least 15 secs greater than wifi timeout";
				else if (errorMsg == null)
					name = "wfpiod";
				break;
			case 1:
				if (value < 25L)
					errorMsg = "BT check time must be at least 25 secs";
				else if (timeoutWifi > value - 15) 
					errorMsg = "BT check time must be at least 15 secs greater than BT timeout";
				else if (errorMsg == null)
					name = "btpiod";
				break;
			case 3:
				// The check period must be greater than the stored GPS timeout, 90 when unset.
				if (value > prefs.getLong("gupt", 90L))
					name = "guped";
				else
					errorMsg = "GPS check time must be > GPS timeout";
				break;
			case 4:
				name = "luped";
				break;
			case 5:
				// The GPS timeout must be below the stored GPS check period, 120 when unset.
				if (value < prefs.getLong("guped", 120L))
					name = "gupt";
				else
					errorMsg = "GPS check timeout must be < GPS check time";
				break;
			case 6:
				if (timeoutOff > value - 5) 
					errorMsg = "off check time must be at least 5 seconds > off check timeout";
				else if (value < 25L)
					errorMsg = "off check time must be > 25 secs";
				else if (errorMsg == null)
					name = "lfdd";
				break;
			case 7:
				if (timeoutWifi > timeoutOff - 15L)
					errorMsg = "off check timeout must be at least 15 seconds > wifi timeout";
				else if (timeoutOff > periodOff - 5L)
					errorMsg = "off check timeout must be minimally 5 secs < off check time";
				else if (errorMsg == null)
					name = "sows";
				break;
			case 8:
				if (timeoutBt > prefs.getLong("btpiod", 120L) - 15L) 
					errorMsg = "BT check timeout must be at least 15 secs < BT check time";
				else if (timeoutWifi > timeoutOff - 15L) 
					errorMsg = "BT check timeout must be at least 15 secs < off check timeout";
				else if (errorMsg == null)
					name = "bttp";
				break;
			case 9:
				if (timeoutWifi > prefs.getLong("wfpiod", 120L) - 15L) 
					errorMsg = "wifi check timeout must be at least 15 secs < wifi check time";
				else if (timeoutWifi > timeoutOff - 15L) 
					errorMsg = "wifi check timeout must be at least 15 secs < off check timeout";
				else if (errorMsg == null)
					name = "wip";
				break;
			case 14:
				isLong = false;
				isBoolean = false;
				name = "accelWhenOff";
				break;
			case 15:
				isLong = false;
				isBoolean = false;
				name = "proxWhenOff";
				break;
			case 16:
				isLong = false;
				isBoolean = false;
				name = "lightWhenOff";
				break;
			case 17:
				isLong = false;
				isBoolean = false;
				name = "pressureWhenOff";
				break;
			case 18:
				isLong = false;
				isBoolean = false;
				name = "tempWhenOff";
				break;
				
			case 19:
				isLong = false;
				isBoolean = false;
				name = "humidityWhenOff";
				break;

			case 20:
				isLong = false;
				isBoolean = false;
				name = "magnetWhenOff";
				break;
				
			case 21:
				isLong = false;
				isBoolean = false;
				name = "stepsWhenOff";
				break;
				
			default:
				errorMsg = "unknown pref: " + pref;
				break;
		}

		if (errorMsg != null) {
			TaskerLog.logWarn("E", caller + ": " + errorMsg);
			result = -3;
		}
	
		if (name != null) {
			SharedPreferences.Editor editor = prefs.edit();
			
			// The storage type follows the flags: long for the timing cases, boolean for 11 to 13,
			// and int for the rest.
			if (isLong) {
				TaskerLog.logInfo("E", "setPref: " + name + " -> " + value);
				editor.putLong(name, value);
			}
			else if(isBoolean) {
				TaskerLog.logInfo("E", "setPref: " + name + " -> " + bValue);
				editor.putBoolean(name, bValue);
			}
			else {
				TaskerLog.logInfo("E", "setPref: " + name + " -> " + value);
				editor.putInt(name, value);
			}
			// commit writes synchronously, so MonitorService reads the new value when notified.
			editor.commit();

			// inform service immediately of changes
			MonitorService.notifyPrefChanged(this, name);
		}

		return result;
	}
	
	/**
	 * Logs one line per queued task with its id, label, codes, priority, current action index,
	 * queue time and description.
	 */
	private void logTasks() {
		for (int i = 0; i < tasks.size(); i++) {
			Task t = (Task)tasks.get(i);
			TaskerLog.logInfo("E", "q" + Integer.toString(i) + ": id: " + t.getTaskId() +
						(!t.hasLabel() ? "" : " n: " + t.getLabel()) +
						" eid: " + t.getResultCode() +
						" gid: " + t.getResultIndex() +
						" p: " + t.getPriority() + (t.isRunning() ? "P" : "") +
						" a: " + t.getCurrentIndex() +
						" qt: " + t.getElapsedSeconds() +
						t.getDescription(this.getResources(), 3, true));
		}
	}

	/**
	 * Runs at worker exit: cleans up, refreshes the status and, only when leaving, destroys scenes
	 * still being waited on.
	 */
	static void exeThreadTidyUp(ExecuteService service) {
		TaskerLog.logInfo("E", "exe thread tidy up");
		service.cleanUp(true, true, true, true);
		service.refreshStatus("exeThreadTidy", null, false);
		if (service.timeToLeave) {
			for (String s : (Set<String>) service.waitingGroups) {
				if (s.startsWith("Scene Group ")) {
					// Strips the 12-character "Scene Group " prefix to get the scene name.
					String sceneName = s.substring(12);
					TaskerLog.logInfo("E", "exeThreadTidyUp: timetoleave, destroy waiting: " + sceneName);
					service.destroyScene(sceneName);
				}
			}
		}
		synchronized (service.tasks) {
			for (Task t : (List<Task>) service.tasks) {
				// Every task still queued at this point is logged as killed on exit.
				RunLog.log(service, service.prefs, RunLogEvent.ExitKill, t);
			}
		}
		Looper looper = Looper.myLooper();
		if (looper != null) {
			// Quits the calling thread's loop; the null check covers threads that have no Looper.
			looper.quit();
		}
	}

	/**
	 * Plays the file from slot 0 at the volume in slot 1, with the boolean from slot 2 and the
	 * stream from slot 3. When playback fails, it reports an error with the caller and the file
	 * title.
	 */
	private int saveFile(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		
		File file = getFile(
				evalArg(a, 0, vars),
				caller, true, true, false);
		int vol = evaluateIntArg(a, 1, vars);
		int stream = getIntParam(a, 3);
		
		if (file != null && vol != Integer.MAX_VALUE) {
			if (playMusicFile(file, vol, a.getNumberArg(2).getBoolean(), stream))
				result = -1;
			else
				reportError(1602,
						new Object[] { caller, getFileTitle(file) });
		}

		return result;
	}

	/**
	 * True when any queued task asks to keep the device awake.
	 */
	private boolean hasActiveTask() {
		boolean result = false;
		
		for (Task t : (List<Task>) tasks) {
			if (t.isStayAwake()) {
				result = true;
				break;
			}
		}
		
		return result;
	}
	
	/**
	 * Writes the slot 1 text to the file from slot 0. Slot 3 adds a trailing newline, and the slot
	 * 2 flag is passed as the third argument to writeString.
	 */
	private int writeText(String caller, TaskAction a, Bundle vars) {
		int result = -3;

		File file = getFile(
				evalArg(a, 0, vars),
				caller, false, true, false);
		if (file != null) {
			String text = evalArg(a, 1, vars);

			if (isSlotActive(a, 3))
				text += "\n";

			if (FileUtil.writeString(text, file, isSlotActive(a, 2)))
				result = -1;
		}

		return result;
	}

	/**
	 * Acts only while the "E" lock is held, re-setting it to the inverse of hasActiveTask.
	 */
	final void updateStatus()
	{
		if (LockManager.isLocked("E")) {
			LockManager.setLocked(this, "E", !hasActiveTask());
		}			
	}
	
	/**
	 * Reads the whole file into memory and stores its Base64 text in the variable named by slot 1.
	 * A null name or a missing file gives -3.
	 */
	private int encodeFileToVar(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		
		String name = evaluateActionText(this, a, 1, vars);
		String pathName = evalArg(a, 0, vars);
		if (name != null) {
			File f = getFile(pathName, caller, true, true, false);
			if (f != null) {
				byte[] data = FileUtil.readBytes(f);
				if (data == null)
					TaskerLog.logWarn("E", caller + ": " + name + ": no value");
				else {
					// Flag 0 is Base64.DEFAULT, which wraps the output into lines.
					String encoded = Base64.encodeToString(data, 0);
					if (TextUtils.isEmpty(encoded))
						TaskerLog.logWarn("E", caller + ": base 64 encoding failed");
					else {
						VariableStore.storeVariable(this, name, encoded, true, vars, caller);
					
						result = -1;
					}
				}
			}
		}
		
		return result;
	}
	
	/**
	 * The reverse of encodeFileToVar: takes the variable named by slot 0, from the bundle or the
	 * store, and writes its decoded bytes to the file in slot 1.
	 */
	private int decodeVarToFile(String caller, TaskAction a, Bundle vars) {
		int result = -3;
		
		String name = evaluateActionText(this, a, 0, vars);
		String pathName = evalArg(a, 1, vars);
		if (name != null) {
			File f = getFile(pathName, caller, false, true, false);
			if (f != null) {
				String encoded = VariableStore.getVarFromBundleOrStore(this, name, vars);
				if (TextUtils.isEmpty(encoded))
					TaskerLog.logWarn("E", caller + ": " + name + ": no value");
				else {
					byte[] data = Base64.decode(encoded.getBytes(), 0);
					// An empty decode result is treated as failure, so no empty file is written.
					if (data == null || data.length == 0)
						TaskerLog.logWarn("E", caller + ": decoding failed, is the data base 64 ?");
					else {
						if (FileUtil.writeBytes(data, f)) {
							result = -1;
						}
					}
				}
			}
		}
		
		return result;
	}

}
