/*
 * Runs queued tasks on a background work thread and supplies the helpers their actions use.
 * handleNewTask checks an incoming Bundle, may reject it, builds a Task, adds it to the shared
 * tasks list and starts or wakes the WorkThread, which runs stopRunnable. checkAndRunAction
 * handles each action's enabled flag, its block structure and its conditions before handing the
 * real work to runAction. The other helpers read delays, text, files and numbers from action
 * arguments, and killApp stops another app's processes. timeToLeave and stopLock are held while
 * the work thread is checked and replaced, so only one caller can replace it at a time.
 */
package net.ixletro.android.tasker;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

	static File currentFile;

	private static int activeCount = 0;
	private static boolean running = false;
	private static boolean paused = false;

	private static List pendingTasks = null;

	private static int counter = 0;

	private static Object lock = new Object();

	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean busy = false;

	private Handler handler3;

	private static Object stateLock = new Object();

	private static Pattern pattern = null;
	private static Pattern altPattern = null;

	private static Map cache = new HashMap();

	private static Object queueLock = new Object();

	private static Object focusLock = new Object();

	private static LocationListener locationListener = null;
	private static LocationListener gpsListener = null;

	/**
	 * Held while the current WorkThread's state is read and the thread is joined or interrupted,
	 * so that this check is never interleaved with another.
	 */
	final static Object stopLock = new Object();

	volatile int exitCode = 0;
	/**
	 * Counter for execution IDs: each accepted task takes the current value and it is then
	 * incremented, so starting at 1 the first task gets 1, the next 2.
	 */
	int focusMode = 1;

	private long lastTime = -1;
	SharedPreferences prefs;

	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private boolean audioFocusHeld = false;
	private boolean active3 = false; 
	boolean active = false;
	/**
	 * Queue of accepted tasks; handleNewTask rejects a new task once its size reaches the "mqt"
	 * preference, which defaults to 10.
	 */
	List tasks = new ArrayList();
	/**
	 * Used as the monitor for starting the work thread; no new thread is started while it is true.
	 */
	Boolean timeToLeave = Boolean.valueOf(false);

	/**
	 * Runnable given to every new WorkThread that handleNewTask creates.
	 */
	private Runnable stopRunnable = new TaskRunnerLoop(this); 

	List listeners = new ArrayList();
	WorkThread workThread = null;
	volatile Set waitingKeys = new HashSet();

	HashMap jsiInstances = new HashMap();

	/**
	 * Returns -1 (okay) or -3 (fail). Without root it asks ActivityManager to kill the package's
	 * background processes and reports -1. With root it kill -9s the first matching process, as
	 * long as its UID is in the app range.
	 */
	private int killApp(AppArg app, boolean root) {
		final String SOURCE = "E";
		final int MIN_APP_UID = 10000;
		final int MAX_APP_UID = 19999;
		final int ANDROID_SYSTEM_UID = 1000;
		final int ANDROID_PHONE_UID = 1001;

		int result = -3; // fail

		ActivityManager am = (ActivityManager) ServiceLocator.getService(this, ACTIVITY_SERVICE, SOURCE, "dka");
		if (am == null) {
			reportError(253, new Object[0]);
		} else {
			final String packageName = app.getPackageName();
			// matches() needs the whole name to match the regex, so only a package named exactly
			// "acore" is skipped here, and the result stays -3.
			if (packageName.matches("acore")) {
				TaskerLog.logWarn(SOURCE, "killApp: ignoring package resembling Android core: " + packageName);
			} else {
				result = -1; // okay

				if (root) {
					if (!RootCheck.haveRoot(this)) {
						TaskerLog.logWarn(SOURCE, "killApp: can't root"); 
						result = -3;
					} else {
						List<ActivityManager.RunningAppProcessInfo> procs = am.getRunningAppProcesses();
						// Only the first process whose name equals the package, or whose pkgList
						// holds it, is handled, because of the break below. If no process matches,
						// the result stays -1.
						for (ActivityManager.RunningAppProcessInfo rapi : procs) {
							if (rapi.processName.equals(packageName) || 
									FileUtil.indexOf(packageName, rapi.pkgList) != -1) {
								// If the uid field can't be read, the UID is assumed to be 10000.
								// Such a process then falls in the app range and is killed.
								int uid = MIN_APP_UID;

								if (ReflectUtil.hasField(ActivityManager.RunningAppProcessInfo.class, "uid", false)) {
									uid = ReflectUtil.getIntField(rapi, "uid", MIN_APP_UID);
								}

								final int pid = rapi.pid;

								// Phone, system and out-of-range UIDs are only logged. The result
								// stays -1 in these cases.
								if (uid == ANDROID_PHONE_UID) {
									TaskerLog.logWarn(SOURCE, "killApp: refusing to kill the phone UID: " + uid);
								} else if (uid == ANDROID_SYSTEM_UID) {
									TaskerLog.logWarn(SOURCE, "killApp: refusing to kill the system UID: " + uid);
								} else if (uid >= MIN_APP_UID && uid <= MAX_APP_UID) { 
									final String cmd = "kill -9 " + pid;

									// The shell command runs as root with a 7000 ms timeout. Any
									// non-zero exit code turns the result into -3.
									if (Shell.runCommand(true, 7000L, cmd) != 0) {
										TaskerLog.logWarn(SOURCE, "killApp: shell failure"); 
										result = -3;
									}
								} else {
									TaskerLog.logWarn(SOURCE, "killApp: refusing to kill non-app UID " + uid); 
								}

								break;
							}
						}
					}
				} else {
					am.killBackgroundProcesses(packageName);
				}
			}
		}

		return result;
	}

	/**
	 * Adds up the sizes of the HashMaps in the list, so two maps of 3 and 4 entries give 7. An
	 * empty list gives 0.
	 */
	private static long countEntries(ArrayList members) {
		int total = 0;
		for (Iterator i = members.iterator(); i.hasNext(); )
			total += ((HashMap) (i.next())).size();
		return total;
	}

	/**
	 * Starts from the deadline startMs + timeoutMs, lowers it to the earliest Long value held in
	 * any map, then subtracts messageDelayMs. Example: start 1000 and timeout 5000 give 6000;
	 * values 4000 and 3000 lower it to 3000; a delay of 200 gives 2800. With no entries the result
	 * is 6000 - 200.
	 */
	private static long earliestTime(ArrayList members, long startMs, long timeoutMs, long messageDelayMs) {
		long t = startMs + timeoutMs;
		long min = Long.MAX_VALUE;
		for (Iterator i = members.iterator(); i.hasNext(); ) {
			Map nets = (HashMap) (i.next());
			for (Iterator j = nets.values().iterator(); j.hasNext(); ) {
				long startedAt = ((Long) (j.next())).longValue();
				if (startedAt < min)
					min = startedAt;
			}
		}
		if (min < t)
			t = min;
		return t - messageDelayMs;
	}

	/**
	 * Reads args 0 to 4 as ms, seconds, minutes, hours and days. It adds them up in milliseconds
	 * and subtracts the time the action has already waited.
	 */
	private long getDelay(TaskAction action, Bundle varsBundle) {
		final int ms = readIntParam(action, 0, true, false, varsBundle);
		final int secs = readIntParam(action, 1, true, false, varsBundle);
		final int mins = readIntParam(action, 2, true, false, varsBundle);
		final int hours = readIntParam(action, 3, true, false, varsBundle);
		final int days = readIntParam(action, 4, true, false, varsBundle);

		long delay = Long.MIN_VALUE;

		// If any part reads as Integer.MAX_VALUE, the result stays Long.MIN_VALUE and nothing is
		// subtracted.
		if (ms != Integer.MAX_VALUE && secs != Integer.MAX_VALUE && mins != Integer.MAX_VALUE &&
				hours != Integer.MAX_VALUE && days != Integer.MAX_VALUE) {
			// Example: 500 ms, 2 s and 1 min give 500 + 2000 + 60000 = 62500. With 10000 ms
			// already elapsed, getDelay returns 52500. The long casts keep large day counts from
			// overflowing int.
			delay = ((long) ms) +
					((long) secs) * 1000L + 
					((long) mins) * 60000L + 
					((long) hours) * 3600000L + 
					((long) days) * 86400000L; 
		}

		if (delay != Long.MIN_VALUE) {
			delay -= action.getElapsed();
		}

		return delay;
	}

	/**
	 * Returns the current cached bitmap without clearing it, which may be null. When evenIfReused
	 * is true it also sets busy, under the same lock.
	 */
	public static Bitmap takeBitmap(boolean evenIfReused) {
		Bitmap bmp = null;
		synchronized (lock) {
			if (evenIfReused) busy = true; 
			bmp = cachedBitmap;
		}
		return bmp;
	}

	private File getFile(String dirOrURI, String filename, boolean confirmExists, boolean createIfNeeded, boolean parentOnly) {
		return resolveFile(dirOrURI, filename, true, confirmExists, createIfNeeded, parentOnly);
	}

	// text, newline, then the code
	static String joinWithCode(int code, String text) {
		// Example: code 5 with null text gives "\n5", and text "ok" gives "ok\n5".
		return new StringBuilder().append(text == null ? "" : text).append("\n").append(code).toString();
	}

	/**
	 * Returns null when argId is past the last argument or the argument is not of type 1.
	 * Otherwise it returns the argument's value after VariableStore.getVariableValue, using
	 * varsBundle.
	 */
	public static String getActionString(Context context, int argId, TaskAction action, Bundle varsBundle) {
		// arg may be a variable ref
		String value = null;
		if (action.getArgCount() > argId)
			if (action.getArgType(argId) == 1) {
				value = VariableStore.getVariableValue(context, action.getStringArg(argId).getValue(), varsBundle);
			}
		return value;
	}   

	/**
	 * Resolves the argument's text as an indirect variable name and then applies any array index.
	 * Null means the name could not be resolved, and that case is logged.
	 */
	private static String evaluateActionText(Context context, TaskAction action, int argId, Bundle varsBundle) {
		String value = action.getStringArg(argId).getValue();
		final String actionDescription = action.getName();
		String indirectName = VariableStore.resolveIndirectName(context, value, varsBundle, true, actionDescription);
		if (indirectName != null) {
			indirectName = VariableStore.resolveArrayIndex(context, indirectName, varsBundle, "exe/gvna");
		}
		TaskerLog.logConditionalInfo("E", (indirectName == null), new StringBuilder(String.valueOf(actionDescription)).append(": ").append(value).append(" -> ").append(indirectName).toString());
		return indirectName;
	}

	private String attachFile(Intent intent, String filename, String dir) {
		String type = null;

		File f = getFile(dir, filename, true, true, false);
		if (f != null) {
			type = FileUtil.getMimeType(f);
			if (type.length() > 0) {
				String scheme = "file://";
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(scheme + f.toString()));
				intent.setType(type);
			} else {
				TaskerLog.logWarn("E", "couldn't determine MIME type of " + f.toString());
				type = null;
			}
		}

		return type;
	}

	/**
	 * Uses the file's "title" metadata if there is one. Otherwise it drops the extension string
	 * from the end of the file name.
	 */
	private String getFileTitle(File f) {
		String title = findAudioPath(f, "title", -1);
		if (TextUtils.isEmpty(title)) {
			String filename = f.getName();
			String ext = FileUtil.getExtension(filename, true);
			title = filename.substring(0, filename.length() - ext.length());
		}
		return title;
	}

	/**
	 * Returns null when the text is not a number. Example: "2.5" scaled by 2 gives "5.0", the form
	 * String.valueOf(double) produces.
	 */
	private static String scaleNumber(String numberString, double amount) {
		String newVal = null;
		Double d = FileUtil.parseDouble(numberString);
		if (d != null)
			newVal = String.valueOf(d.doubleValue() * amount);
		return newVal;
	}

	private String expandText(String text, Task t) {
		return VariableStore.getVariableValue(this, text, t.getVariables());
	}

	private String getActionText(TaskAction action, int argId, Task task) {
		return evalArg(action, argId, task.getVariables());
	}

	/**
	 * Returns the queued Task, or null when it is rejected. A task is rejected when monitoring is
	 * off, when an abort-type copy already exists, when it has no actions, when its blocks are
	 * invalid or overlap, or when the queue is full. Each rejection writes a run log entry.
	 */
	private Task handleNewTask(Bundle extras, boolean creatingFromUI) {
		Task task = null;

		Bundle taskBundle = extras.getBundle("mcro");
		if (taskBundle == null) {
			TaskerLog.logInfo("E", "handleNewTask: null task bundle");
		} else {
			task = new Task(new TaskParams(taskBundle));

			int intentFlags = extras == null ? 0 : extras.getInt("flags", 0);
			int taggedGroup = extras == null ? -1 : extras.getInt("gid", -1);

			TaskerLog.logInfo("E", "handleNewTask: " + "fromUI: " + creatingFromUI);

			// Flag bit 1 lets the task run even when MonitorService reports it is disabled.
			if ((intentFlags & 1) == 0 &&
					!MonitorService.isEnabled(this)) {
				reportMessage(1085, new Object[0]);
				addRunLogEntry(task, TaskStatus.RejOff);
				task = null;
			} else {
				// A retry count of 0 drops the new task when a copy is found. A retry count of 1,
				// checked further down, replaces the running copy instead.
				if (task.getRetryCount() == 0 && removeRunningTask(task, false)) {
					TaskerLog.logInfo("E", "onStart: ignoring new abort-type task " + task.getNameOrId() + ", already in queue");
					TaskerLog.logInfo("E", task.getDescription(getResources()));
					addRunLogEntry(task, TaskStatus.RejCopy);
					task = null;
				} else {
					if (task.getActionCount() == 0) {
						TaskerLog.logError("E", "onStart: ignoring no-actions task " + task.getNameOrId());
						TaskerLog.logInfo("E", task.getDescription(getResources()));
						RunLog.addEntry(this, prefs, TaskStatus.RejBad, task);
						addRunLogEntry(task, TaskStatus.RejBad);
						task = null;
					} else {
						if (!task.isBlockValid()) {
TaskerLog.logError("E", "onStart: ignoring task with mismatched elses" + task.getNameOrId());
							addRunLogEntry(task, TaskStatus.RejBad);
							task = null;
						} else {
							if (!task.repairBlocks(true)) {
							TaskerLog.logError("E", "onStart: ignoring overlapping-blocks task " + task.getNameOrId());
								addRunLogEntry(task, TaskStatus.RejBad);
								task = null;
							} else {
								// The base time is only set after all the structural checks have
								// passed.
								task.setBaseTime(System.currentTimeMillis());
								if (task.getRetryCount() == 1 && removeRunningTask(task, true))
									TaskerLog.logInfo("E", "onStart: replaced existing task " + task.getNameOrId());

								// Example: with the default limit of 10 and 10 tasks already
								// queued, the new task is rejected with RejMaxQ.
								if (tasks.size() >= prefs.getInt("mqt", 10)) {
									reportMessage(804, new Object[]{Integer.valueOf(tasks.size())});
									logTasks(); 
									addRunLogEntry(task, TaskStatus.RejMaxQ);
									task = null;
								} else {

									int exeId = focusMode++; 
									task.setResultCode(exeId);
									// The result index is the "gid" group when one was given, and
									// the execution ID otherwise.
									task.setResultIndex(taggedGroup == -1 ? exeId : taggedGroup);

									// Flag bits 2, 4, 0x10 and 8 set the cancelled, pending,
									// deferred and blocked states.
									if ((intentFlags & 2) > 0)
										task.markCancelled();
									if ((intentFlags & 4) > 0)
										task.markPending();
									if ((intentFlags & 0x10) > 0)
										task.setDeferred(true);
									if ((intentFlags & 8) > 0)
										task.markBlocked();

									if (extras.containsKey("ppi"))
										task.setParentId(extras.getInt("ppi"));

									if (TaskerLog.isLoggingEnabled())
										TaskerLog.logInfo("E", "got task " + task.getNameOrId() + " pID: " + task.getParentId() + "  exeID " + exeId +
												" Pri: " + task.getPriority() + " " + task.getOptionsText(getResources(), false));

									task.setCurrentIndex(0);
									task.clearStopping(2);

									if (extras.containsKey("sc")) {
										Bundle varsBundle = BundleUtil.fromString(extras.getString("sc"));
										if (varsBundle != null) {
											task.setVariables(varsBundle);
										}
									}

									if (extras.containsKey("lvars")) {
										Bundle varsBundle = extras.getBundle("lvars");
										if (varsBundle == null) {
											TaskerLog.logWarn("E", "ignoring LOCAL_VARS extra with null bundle");
										} else {
											// The key "return" sets the error text, a null value
											// removes that local variable, and any other key sets
											// it.
											for (String key : varsBundle.keySet()) {
												if (key.equals("return"))
													task.setErrorText(varsBundle.getString(key));
												else if (varsBundle.getString(key) == null)
													task.removeLocalVar(key);
												else
													task.setLocalVar(key, varsBundle.getString(key));
											}
										}
									}

	// Set after the passed-in local variables, so it always overwrites any %priority given in
	// "lvars".
	task.setLocalVar("%priority", String.valueOf(task.getPriority()));

	// The task is queued before the work thread is checked, so a thread that is started or woken
	// below can already see it.
	tasks.add(task);

	refreshEnabledGroups();
	updateStatus(); 

	logTasks();
	RunLog.addEntry(this, prefs, TaskStatus.Running, task);

	TaskerLog.logInfo("E", "check work thread, timeToLeave: " + timeToLeave);
	// The work thread is only started or woken for UI-originated calls. Calls with false just
	// leave the task queued.
	if (creatingFromUI) {
		boolean doStart = false;
		synchronized (timeToLeave) {
			if (!timeToLeave.booleanValue()) {
				if (workThread == null) { 
					TaskerLog.logInfo("E", "workthread null");
					doStart = true;
				} else {
					TaskerLog.logInfo("E", "ui sync stoplock");
					synchronized (stopLock) {
						TaskerLog.logInfo("E", "ui insync stoplock");
						Thread.State tstate = FileUtil.getThreadState(workThread);
						TaskerLog.logInfo("E", "tstate: " + tstate);
						// If the thread state is unknown, it waits up to 200 ms for the old thread
						// to end and then starts a new one anyway.
						if (tstate == null) {
							TaskerLog.logWarn("E", "receive task " + task.getNameOrId() + ": t unknown, try join, start new ");
							try { workThread.join(200); }
							catch(Exception e) { TaskerLog.logThrowable("E", "join exception", e); }
						doStart = true;
						} else {
							if (tstate.equals(Thread.State.TERMINATED)) {
								doStart = true;
							} else {
								// A waiting thread is interrupted so it stops waiting. A running
								// thread that is not exiting is left alone, and no new thread is
								// started.
								if (tstate.equals(Thread.State.TIMED_WAITING) ||
										tstate.equals(Thread.State.WAITING)) {
								workThread.interrupt();
								} else {
									// A thread that is running but exiting is joined with no
									// timeout before a new one replaces it, so two workers never
									// overlap.
									if (workThread.exiting) {
										TaskerLog.logInfo("E", "workthread exiting, join");
											try { workThread.join(); }
										catch(InterruptedException e) { TaskerLog.logThrowable("E", "join exception", e); }
												doStart = true;
									}
								}
							}
						}
					}
					TaskerLog.logInfo("E", "ui postsync stoplock");
				}

				if (doStart) {
								// The new thread runs stopRunnable at minimum priority and
								// replaces the workThread reference.
								workThread =
										new WorkThread(this, null, stopRunnable, ExecuteService.class.getSimpleName());
								workThread.setPriority(Thread.MIN_PRIORITY);
								workThread.start();
							TaskerLog.logInfo("E", "started new thread");
						}
			}
		}

	}

	// Listeners are told the task ID, the execution ID and the flags only after the task has been
	// queued.
	notifyListeners(task.getTaskId(), exeId, task.getFlags()); 
								}
							}
						}
					}
				}
			}
		}
		return task;
	}

	// always handles the task as not coming from the UI
	static Task handleNewTaskNotFromUI(ExecuteService service, Bundle extras, boolean creatingFromUI) {
		// Passing false means the work-thread check and start in handleNewTask are skipped.
		return service.handleNewTask(extras, false);
	}

	// checks the action's enabled state, block structure and conditions, then runs it
	static ActionResult checkAndRunAction(ExecuteService service, Task task, TaskAction action, int actionIndex, int runFlags) {
		// The default code is -1. It is returned when the action is null, after the task has been
		// marked not running.
		ActionResult result = new ActionResult(-1);
		if (action == null) {
			TaskerLog.logError("E", "null action, end macro");
			task.setRunning(false);
		} else {
			int code = action.getCode();
			String prefix = "exe: " + task.getNameOrId();
			if (TaskerLog.isLoggingEnabled()) {
				Resources res = service.getResources();
				StringBuilder sb = new StringBuilder();
				sb.append(prefix).append(" / ").append(action.getDescription(res, true));
				if (action.hasCondition()) {
					if (action.getCode() != 37)
						sb.append(" If ");
					else
						sb.append(' ');
					sb.append(action.getConditionList().toDisplayString(res));
				}
				TaskerLog.logInfo("E", sb.toString());
			}
			// When code 30 already has elapsed time, the condition check is skipped, so a wait
			// that is under way is not evaluated again.
			boolean waitPending = action.getCode() == 30 && action.getElapsed() != 0L;
			if (!action.isEnabled()) {
				result.code = -5;
			} else {
				// Code 43 skips ahead when its block header's branch was taken. It also skips when
				// no header exists, which is logged as an else without an if.
				if (code == 43) {
					List headers = task.getBlockHeaders(actionIndex, false, false, true);
					boolean skip;
					if (headers.isEmpty()) {
						TaskerLog.logError("E", "task position " + actionIndex + ": else without header if");
						skip = true;
					} else {
						skip = ((TaskAction) headers.get(0)).isBranchTaken();
					}
					if (skip) {
						skipBlock(task, 37, -1, 38, false);
						result.code = -1;
						return result;
					}
				}
				// StateCache is refreshed before conditions are tested so that they see current
				// values.
				if (!waitPending) {
					StateCache.refresh(service);
					if (!action.conditionsSatisfied(service, true, task.getConditionState(), task.getVariables(), "doRunAction[" + action.getName() + "]")) {
						// On a failed condition, 37 records that its branch was not taken and
						// skips to the next 43 or the closing 38. 43 marks its if branch and
						// skips. 39 skips to its closing 40. All of these return -1.
						if (code == 37) {
							action.setBranchTaken(false);
							skipBlock(task, 37, 43, 38, false);
							result.code = -1;
							return result;
						}
						if (code == 43) {
							markIfBranch(task, actionIndex, false);
							skipBlock(task, 37, 43, 38, false);
							result.code = -1;
							return result;
						}
						if (code == 39) {
							skipBlock(task, 39, -1, 40, true);
							result.code = -1;
							return result;
						}
						// On a failed condition, code 35 starts waiting and still goes through
						// runAction.
						if (code == 35) {
							action.startWaiting();
							return service.runAction(action, task, actionIndex, runFlags);
						}
						TaskerLog.logInfo("E", "condition failed");
						// Any other action whose condition fails is not run and returns -5.
						result.code = -5;
						return result;
					}
				}
				// With its condition met, 40 jumps back to the start of its 39 block and returns
				// -2. Codes 35, 37 and 43 only update their state and return -1. Every other
				// action goes to runAction.
				if (code == 40) {
					jumpToBlockStart(task, 39, 40, true);
					result.code = -2;
				} else if (code == 35) {
					result.code = -1;
				} else if (code == 37) {
					action.setBranchTaken(true);
					result.code = -1;
				} else if (code == 43) {
					markIfBranch(task, actionIndex, true);
					result.code = -1;
				} else {
					TaskerLog.logInfo("E", "condition matched");
					result = service.runAction(action, task, actionIndex, runFlags);
				}
			}
		}
		return result;
	}

}
