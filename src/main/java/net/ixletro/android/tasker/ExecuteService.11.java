/*
 * Carries out the individual actions of a running task inside an Android service. These actions
 * toggle Bluetooth, the Wi-Fi access point and master sync, write system settings, edit the call
 * log, send SMS, drive media, the clipboard, a flashlight service and key events, and collect
 * shell, voice and plugin results. Static fields hold state shared across the service, such as
 * media players, the recorder and active groups, each guarded by its own lock object. Steps that
 * wait for a hardware state check timeToLeave afterwards so they can bail out early. Action
 * helpers mostly return -1 when they complete and -3 when they give up.
 */
package net.ixletro.android.tasker;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.CallLog;
import android.telephony.SmsManager;
import android.text.TextUtils;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener{
	private static List pendingTasks;
    private static boolean paused;
	private static Object lock = new Object();

	private static volatile Bitmap cachedBitmap = null;

	private static volatile boolean busy = false;
	private static Object stateLock = new Object();
	private static Set activeGroups = new HashSet();

    static volatile HashMap players = new HashMap<String, MediaPlayer>();
    static volatile MediaPlayer mediaPlayer = null;
    static Object musicLock = new Object();

	private static MediaRecorder recorder = null;
	private static Object recorderLock = new Object();

	static Object activeLock = new Object();
	private static volatile boolean active2 = false;

	SharedPreferences prefs;

    private PendingIntent pendingSceneIntent = null;
	private long lastTime = -1L;

	private boolean active3 = false;
	public static boolean isActive(){ synchronized(activeLock){ return active2; } }

	int failureCount = 0;

	List tasks = new ArrayList();

	/**
	 * Checked after each blocking wait so that long hardware transitions stop early once the
	 * service is told to leave.
	 */
	Boolean timeToLeave = false;

	/**
	 * Maps a wait name, such as "Voice Group" or a plugin name from ActionSpecs.pluginName, to the
	 * task blocked on that result; the result handlers look tasks up here.
	 */
	Map groupTasks = new HashMap();
	private Map expiryMap = new HashMap();

	volatile Set waitingKeys = new HashSet();

	/**
	 * Only times of 2000 ms or more are scheduled; 0 cancels, and negative or shorter values are
	 * just logged. For example, 5000 schedules an RTC_WAKEUP broadcast to the always-on receiver
	 * at now + 5000 ms. FLAG_CANCEL_CURRENT replaces any earlier wait alarm, so only one is ever
	 * pending.
	 */
	private void setWaitAlarm(long time /* 0 for cancel */){
		AlarmManager alarmManager = (AlarmManager)ServiceLocator.getService(this, Context.ALARM_SERVICE, "E", "setWA");
		TaskerLog.logInfo("E", "set wait alarm for " + time + "ms");
		if(alarmManager != null){
            // Guards pendingSceneIntent so that a cancel and a new schedule cannot interleave.
            synchronized(stateLock){
                if(time == 0){
                    if(pendingSceneIntent != null){
                        TaskerLog.logInfo("E", "cancel wait alarm");
                        alarmManager.cancel(pendingSceneIntent);
                        pendingSceneIntent = null;
                    }
                }
                else
                if(time < 0)
                    TaskerLog.logInfo("E", "not setting wait alarm for negative time " + time + "ms");
                else
                if(time < 2000){
                    TaskerLog.logInfo("E", "don't bother setting wait alarm for < 2s");
                }
                else{
                    pendingSceneIntent = PendingIntent.getBroadcast(
                        this, 0, alwaysOnIntent(this),
                        PendingIntent.FLAG_CANCEL_CURRENT
                    );
                    long wakeTime = System.currentTimeMillis() + time;
                    TaskerLog.logInfo("E", "set wait alarm: " + CalendarUtils.formatTime(wakeTime, true));
                    alarmManager.set(AlarmManager.RTC_WAKEUP, wakeTime, pendingSceneIntent);
                }
            }
        }
	}

	// stop all media player activity regardless
	public static void releaseMedia(Context c){
		// Each resource is released under its own lock, in turn, so a caller holding only one of
		// these locks is not blocked by the others.
		synchronized(musicLock){ stopMediaPlayer(c, true); }
		synchronized(recorderLock){ resetRecorder(true); }
        synchronized(players){
            for(Object o : players.values())
                releasePlayer((MediaPlayer)o);
            // Cleared only after every player has been stopped and released, so no player left in
            // the map has already been released.
            players.clear();
        }
	}

	private void handleVoiceResults(Intent intent){

		// Results are used only while a voice wait is registered; late or unrequested broadcasts
		// are dropped.
		if(!waitingKeys.contains("Voice Group")){
			TaskerLog.logInfo("E", "ignoring voice results, not waiting for them");
		}
		else{
		    boolean sent = false;
    	    StringBuilder resultsText = new StringBuilder();
    	    if(intent.hasExtra("android.speech.extra.RESULTS")){
    		    ArrayList<String> results = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
                if(results == null)
        		    TaskerLog.logInfo("E", "handleVoiceResults: null extra");
                else{
            	    TaskerLog.logInfo("E", "handleVoiceResults: "+results.size()+" results");
        		    // Joins all recognition candidates with commas, e.g. ["call home", "call
        		    // Rome"] becomes "call home,call Rome".
        		    for(String sResult : results){
         			    if(resultsText.length() > 0)
          			        resultsText.append(",");
         			    resultsText.append(sResult);
           		    }
         		    Task task = (Task)groupTasks.get("Voice Group");
        		    if(task == null){
      				    TaskerLog.logInfo("E", "no wait task for voice");
    			    }
    			    else
        			    task.appendLog(resultsText.toString());

         			VariableStore.setBuiltinVar(this, 90, resultsText.toString());
                    sent = true;
                }
    		}
    		else
    		    TaskerLog.logInfo("E", "no voice recognition results");

    		// With no results, the waiting task is ended and the built-in variable is cleared, so
    		// an earlier value is not reused.
    		if(!sent){
    		    ((Task)groupTasks.get("Voice Group")).setEnded(true);
    		    VariableStore.clearBuiltinVar(this, 90);
    		}
    		// The wait is removed on every path, whether or not results came.
    		dropWaitTask("Voice Group");
    	}
	}

	private static void releasePlayer(MediaPlayer mp){
		if(mp != null){
            if(mp.isPlaying())
                mp.stop();
            mp.release();
		}
	}

	private void dismissTask(String configTitle){
		// Registers the wait with Integer.MAX_VALUE as its time value.
		addWaitType(configTitle, Integer.MAX_VALUE);
	}

	private void updateCallLog(String configTitle, TaskAction ta){
		int action = getIntParam(ta, 0);

		// Action 0 only opens the recent-calls screen. Actions 1 to 3 delete rows of one call
		// type, 5 clears the NEW flag and 6 sets IS_READ on all rows.
		if(action == 0){
			// show call log and drop out
			startIntentWithFlags(new Intent("com.android.phone.action.RECENT_CALLS"), true);
		}
		else{
			String where = null;
			ContentValues values = null;
			switch(action){
			case 1: where = CallLog.Calls.TYPE + "=" + CallLog.Calls.MISSED_TYPE; break;
			case 2: where = CallLog.Calls.TYPE + "=" + CallLog.Calls.INCOMING_TYPE; break;
			case 3: where = CallLog.Calls.TYPE + "=" + CallLog.Calls.OUTGOING_TYPE; break;
			case 5:
				values = new ContentValues();
				values.put(CallLog.Calls.NEW, 0);
				break;
			case 6:
				values = new ContentValues();
				values.put(CallLog.Calls.IS_READ, 1);
				break;
			}

			ContentResolver cr = getContentResolver();
			// When values is null the rows are deleted, otherwise they are updated. Any other
			// nonzero action, e.g. 4, leaves both where and values null, so the delete runs with
			// no filter over every row.
			int res = values == null ?
				cr.delete(CallLog.Calls.CONTENT_URI, where, null) :
				cr.update(CallLog.Calls.CONTENT_URI, values, where, null);

			TaskerLog.logInfo("E", configTitle + ": updated " + res + " records");
		}
	}

	private void reportWarning(String format, Object... args){
		// A full stop is appended to the format before formatting. The popup honours the "tEnable"
		// preference, which defaults to true, but the warning is always logged.
		String text = FileUtil.formatMessage(format + ".", args);
		if(prefs.getBoolean("tEnable", true))
			showMessage(ResourceUtil.getString(this, 1328, new Object[0]), text, 0);
		TaskerLog.logWarn("E", text);
	}

	// tell the task waiting on this one that it has finished
	private void notifyParentTask(Task finished){
		int exeId = finished.getExeId();
		// Only the first other task waiting on this exe ID is told; the break stops the scan, so
		// at most one parent receives the child's return value.
		for(Task other : (List<Task>)tasks){
			if(other == finished || !other.isWaitingForChild(exeId))
				continue;
			other.childFinished(exeId);
			if(finished.hasReturnValue())
				other.receiveReturnValue(finished);
			break;
		}
	}

	private void showContacts(TaskAction ta){
		String action = null;
		int type = ta.getIntArg(0).getValue();
		// Types 0 to 2 map to the starred, frequent and starred-plus-frequent contact lists. Any
		// other type is logged and nothing is launched.
		switch(type){
		case 0: action = "com.android.contacts.action.LIST_STARRED"; break;
		case 1: action = "com.android.contacts.action.LIST_FREQUENT"; break;
		case 2: action = "com.android.contacts.action.LIST_STREQUENT"; break;
		default:
			TaskerLog.logError("E", "contacts: bad type " + type);
			break;
		}
		if(action != null)
			startIntentWithFlags(new Intent(action), true);
	}

	private static void resetRecorder(boolean release){
        if(recorder != null){
            // reset() always runs; release() and nulling the field happen only when release is
            // true, so a later call can reuse the recorder after a plain reset.
            recorder.reset();
            if(release){
                recorder.release();
                recorder = null;
            }
        }
    }

    private static void seekPlayer(boolean forward, int seconds){
    	if(mediaPlayer != null && mediaPlayer.isPlaying()){
    		final int millis = seconds * 1000;
    		int cp = mediaPlayer.getCurrentPosition();
    		// Example: at 10000 ms, seeking back 5 s gives 5000. From 3000 ms it gives -2000,
    		// which is clamped to 0. A forward seek to or past the duration is ignored.
    		int newPos = forward ? cp + millis : cp - millis;

    		if(forward && newPos >= mediaPlayer.getDuration()){
    			// out of bounds
    		}
    		else{
    			if(newPos < 0) // can't seek to -1
    				newPos = 0;
    			mediaPlayer.seekTo(newPos);
    		}
    	}
    }

    private boolean setSettingInt(String setting, int val){
        boolean res = false;
        try{
            ContentResolver cr = getContentResolver();
            // The Wi-Fi sleep policy is read with a default of 0, since it may be unset. Other
            // settings use the throwing getInt, so a missing one lands in the catch, reports, and
            // returns false.
            int current = setting.equals(android.provider.Settings.System.WIFI_SLEEP_POLICY) ?
                                android.provider.Settings.System.getInt(cr, setting, 0) : android.provider.Settings.System.getInt(cr, setting);
            // Writes only on a change and returns true only then. The 100 ms pause gives the
            // system time to apply the value before the next action.
            if(current != val){
                android.provider.Settings.System.putInt(cr, setting, val);
                res = true;

                waitFor(100);
            }
        }catch(Exception e){ reportMessage(506, new Object[]{setting}); }
        return res;
    }

	private int setWifiTetherState(String title, int param){
		int canMore;

        // Devices without the needed Wi-Fi support get diagnostic logging and -3 straight away.
        if(!CompatHelper.supportsWifi(this)){
            TaskerLog.logInfo("E", title + ": not supported");
            TaskerLog.logInfo("E", title + ": haveApi: " + WifiUtil.hasApi());
            TaskerLog.logInfo("E", title + " supported: " + CompatHelper.describe(this));
            TaskerLog.logInfo("E", title + " regex: " + FileUtil.join(CompatHelper.getRegexes(this), ","));
			return -3;
		}

		WifiManager wifiManager = (WifiManager)ServiceLocator.getService(
            this,
            Context.WIFI_SERVICE,
            "E",
            "dtw");

		if(wifiManager == null){
            TaskerLog.logError("E", ResourceUtil.getString(this, 975, new Object[0]));
            canMore = -3;
        }
		else{
			// access point states: 0 disabling, 1 disabled, 2 enabling, 3 enabled, 4 failed
			final int currentState = WifiUtil.getState(wifiManager);
            TaskerLog.logInfo("E", "current state: " + currentState);

            // State 4 (failed) is not touched. A state that is enabling counts as enabled when
            // choosing the toggle target.
            if(currentState == 4){
				TaskerLog.logWarn("E", title + ": skip, current AP state failed");
				canMore = -3;
			}
			else{
				boolean currentEnabled = currentState == 3 || currentState == 2;
				boolean newEnabled = toggleState(currentEnabled, param);
				TaskerLog.logInfo("E", title + ": cur: " + currentEnabled + " new: " + newEnabled);

				if(currentEnabled != newEnabled){
					// Enabling first turns Wi-Fi off through the Wi-Fi action and pauses 200 ms.
					// The access point is started only if that returned -1; otherwise its code is
					// passed back.
					if(newEnabled){
						// wifi is switched off before the access point is enabled
						canMore = setWifiState(ActionSpecs.getActionName(425), 0, false);
						waitFor(200);
						if(timeToLeave){
                            TaskerLog.logInfo("E", title + "skipping, time to leave");
                            return canMore;
                        }
						if(canMore == -1){
							// if the access point is changing state, wait for that to
							// complete before starting the new change
							if(currentState == 2){
								waitForWifiState(wifiManager, 3, true);
								return canMore;
							}
							if(currentState == 0)
								waitForWifiState(wifiManager, 1, true);

							if(timeToLeave){
                                TaskerLog.logInfo("E", title + ": skipping, time to leave");
                                return canMore;
                            }
							TaskerLog.logInfo("E", title + ": setWifiEnabled()");
							if(WifiUtil.setEnabled(wifiManager, true)){
								waitForWifiState(wifiManager, 3, true);
								return canMore;
							}
							TaskerLog.logWarn("E", title + ": enable failed");
							return -3;
						}
                        TaskerLog.logWarn("E", title + ": wifi disable failed");
						return canMore;
					}

					// On disable, a disabling transition is only awaited; an enabling one is first
					// allowed to finish and then switched off. Every path that reaches the
					// setEnabled(false) attempt gives -1, even if it fails.
					if(currentState == 0){
						waitForWifiState(wifiManager, 1, true);
						return -1;
					}
					if(currentState == 2)
						waitForWifiState(wifiManager, 3, true);

					if(timeToLeave){
                        TaskerLog.logInfo("E", title + ": skipping, time to leave");
                        return -1;
                    }
					if(WifiUtil.setEnabled(wifiManager, false)){
						waitForWifiState(wifiManager, 1, true);
						return -1;
					}
					TaskerLog.logWarn("E", "wifi disable failed");
				}
				canMore = -1;
			}
		}

		return canMore;
	}

    private int setBluetoothState(String configTitle, TaskAction ta){
		BluetoothAdapter adapter = getBluetoothAdapter();

		int canMore = -1;

		if(adapter == null){
			canMore = -3;
			TaskerLog.logWarn("E", configTitle + ": no adapter");
		}
		else{
			int state = adapter.getState();
			// TURNING_ON counts as enabled, so the resolved target is compared against where the
			// adapter is heading, not only its settled state.
			final int isEnabled = (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_TURNING_ON) ? 1 : 0;
			int newState = resolveToggle(isEnabled, ta.getNumberArg(0).getValue());

			if(isEnabled != newState){
				final boolean newEnabled = newState == 1;

                // Before disabling, a pending turn-on is awaited. A pending turn-off is only
                // awaited, not repeated. A failed disable is reported but still returns -1.
                if(!newEnabled){
					// if in transition then wait for transition to end
					if(state == BluetoothAdapter.STATE_TURNING_ON){
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
					}

                    if(timeToLeave){
                        TaskerLog.logInfo("E", configTitle + ": skipping, time to leave");
                    }
                    else
                    if(state == BluetoothAdapter.STATE_TURNING_OFF){
                        waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					}
					else
					if(adapter.disable())
						// doesn't have to be disabled, just about to be!
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					else
						reportMessage(1532, new Object[]{configTitle});
				}
				else{
					// if in transition then wait for transition to end
					if(state == BluetoothAdapter.STATE_TURNING_OFF){
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_OFF);
					}
                    if(timeToLeave){
                        TaskerLog.logInfo("E", configTitle + ": skipping, time to leave");
                        canMore = -1;
                    }
					else
					if(state == BluetoothAdapter.STATE_TURNING_ON){
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
						canMore = -1;
					}
					else
					if(adapter.enable()){// doesn't have to be enabled, just about to be!
						waitForBluetoothState(adapter, BluetoothAdapter.STATE_ON);
						canMore = -1;
                    }
					else{
						reportMessage(1532, new Object[]{configTitle});
						canMore = -3;
					}
					MonitorService.ensureBluetoothMonitoring();
				}
			}
            else{
                // Even with no change, a target of on makes sure monitoring is running.
                if(newState == 1){
                    // effectively no change in state but make sure Tasker is monitoring
                    MonitorService.ensureBluetoothMonitoring();
                }
            }
		}

        return canMore;
    }

    private int setClipboard(String s, boolean append){
        // FileUtil.reset() runs before every clipboard write. A failed write is logged as a task
        // event and returns -3.
        FileUtil.reset();
        int r;
        if(!Clipboard.setText(this, s, append ? ClipMode.Append : ClipMode.None)){
            logTaskEvent(true, "failed to set clipboard", new Object[0]);
            r = -3;
        }
        else
            r = -1;
        return r;
    }

    private int runSnipCommand(TaskAction ta, int flags, Bundle vars){
        // The delay is 13 when number arg 3 is checked, else 10, plus the "csnipD" preference,
        // which defaults to 2. Unchecked with the default gives 12. Mode 0 is used only when arg 4
        // is unchecked and the app is not licensed; otherwise mode 3.
        int delay = (ta.getNumberArg(3).isChecked() ? 13 : 10) + prefs.getInt("csnipD", 2);
        return !startProxy(!ta.getNumberArg(4).isChecked() && !LicenseHelper.isLicensed(this) ? 0 : 3, flags, delay, ta, vars) ? -3 : -1;
    }

    private int runFlashlight(TaskAction ta, Bundle vars){
        int canMore = -3;
        int q = 0;
        Intent i = new Intent("com.teslacoilsw.intent.FLASHLIGHT");
        String[] params = new String[]{ "off", "on", "toggle" };
        int p = ta.getIntArg(0).getValue();
        // Only "on" (p == 1) reads a strobe count from arg 1. An evaluation result of
        // Integer.MAX_VALUE skips the start and returns -3.
        if(p == 1) {
            q = evaluateIntArg(ta, 1, vars);
        }
        if(q != Integer.MAX_VALUE){
            String action = params[p];
            // A positive strobe count replaces the on/off/toggle extra; otherwise the chosen
            // action name is sent as a boolean extra.
            if(q > 0){
                i.putExtra("strobe", q);
            }
            else{
                i.putExtra(action, true);
            }
            // Success is judged only by startService returning a component name.
            if(startService(i) == null){
                TaskerLog.logInfo("E", ta.getName() + ": failed to start service");
            }
            else{
                canMore = -1;
            }
        }
        return canMore;
    }

    public static Intent alwaysOnIntent(Context c){
        Intent intent = new Intent(c, ReceiverStaticAlwaysOn.class);
        intent.setAction("net.ixletro.android.tasker.WILLYUM");
        return intent;
    }

	static Intent buildTaskIntent(
        Context context,
        Task task,
        int flags,
        int groupTargetTitleId,
        int parentTaskId,
        String sceneElement,
        List actionChain,
        String privateVarName,
        Bundle callerVars
    ){
        Intent intent = new Intent(context, ExecuteService.class);
        // A caller bundle is created when needed, so a private variable name or action chain
        // always travels with the intent.
        if(privateVarName != null || actionChain != null){
            if(callerVars == null)
                callerVars = new Bundle();
            VariableStore.putCallerList(privateVarName, actionChain, callerVars);
        }
        intent.putExtra("mcro", task.toBundle(0).getTagName());
        intent.putExtra("flags", flags);
        // -1 marks an absent group target or parent ID, and then no extra is added.
        if(groupTargetTitleId != -1)
            intent.putExtra("gid", groupTargetTitleId);
        if(parentTaskId != -1)
            intent.putExtra("ppi", parentTaskId);

        if(callerVars != null)
            intent.putExtra("lvars", callerVars);

        if(sceneElement != null)
            intent.putExtra("sc", sceneElement);

        return intent;
    }

    public static List runningTaskIds(){
        List l;
        synchronized(activeGroups){
            // Returns a copy taken under the set's own monitor, so callers can iterate it without
            // holding the lock.
            l = FileUtil.copyList(activeGroups);
        }
        return l;
    }

    private void handlePluginFinish(Intent intent){
        int pid = BundleUtil2.getPluginId(intent);
        TaskerLog.logInfo("E", "handlePluginFinishFromIntent: id " + pid);
        // Integer.MAX_VALUE from getPluginId means no usable ID, and nothing happens.
        if(pid != Integer.MAX_VALUE){
            String name = ActionSpecs.pluginName((long)pid);
            Task task;
            synchronized(waitingKeys){
                task = (Task)groupTasks.get(name);
            }
            long t = System.currentTimeMillis();
            // The result can come before the wait is registered, so the map is polled every 50 ms
            // for up to 1000 ms before giving up.
            while(task == null && System.currentTimeMillis() - t < 1000){
                TaskerLog.logInfo("E", "plugin result before initialisation ? loop-a-little");
                waitFor(50);
                synchronized(groupTasks){
                    task = (Task)groupTasks.get(name);
                }
            }
            if(task == null){
                TaskerLog.logInfo("E", "no wait task for plugin exe ID " + pid);
            }
            else{
                Integer tempRC = (Integer)PluginExtras.getBundleValue(intent, "net.ixletro.android.tasker.extras.RESULT_CODE", Integer.class, "getSettingResultCode");
                // A missing result code is treated as 4.
                int resultCode = tempRC == null ? 4 : tempRC.intValue();
                finishPlugin(resultCode, intent.getExtras(), task);
            }
        }
    }

	private void dropWaitTask(String name){
		synchronized(tasks){
			removeWait(name);
		}
	}

	private void sendSms(String configTitle, TaskAction ta, Bundle vars){
		Intent callbackIntent = new Intent(this, ReceiverStaticInternal.class);
		callbackIntent.setAction("net.ixletro.android.tasker.SMSEY");

		// comma-separated list of numbers
		String numbers = evalArg(ta, 0, vars);
        // Numbers are comma-separated; each entry is trimmed, and empty entries are reported and
        // skipped. For example, "123, ,456" sends to 123 and 456.
        String[] nn = numbers.split(",");

		SmsManager smsMgr = SmsManager.getDefault();
		if(nn == null)
            TaskerLog.logWarn("E", "SMS Send: bad number list: " + numbers);
        else
        if(smsMgr == null)
			TaskerLog.logError("E", "no SMS Manager available");
		else{
			String message = evalArg(ta, 1, vars);
			ArrayList<String> messages = smsMgr.divideMessage(message);

			for(int count = 0; count < nn.length; count++){
				String nm = nn[count].trim();

				if(nm.length() == 0)
					reportMessage(1240, new Object[0]);
				else{
					Uri data = Uri.parse( "tel:" + nm );
					// The per-recipient tel: data makes the broadcast carry which number it was
					// for; FLAG_UPDATE_CURRENT reuses request code 0.
					callbackIntent.setData(data);

					PendingIntent sendIntent = PendingIntent.getBroadcast(
							this,
							0,
							callbackIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
                    if(sendIntent == null)
						TaskerLog.logError("E", configTitle + ": couldn't get pending intent");
                    else{
						try{
    						TaskerLog.logInfo("E", configTitle + ": sending " + messages.size() + " part(s)");

							if(messages.size() == 1)
								smsMgr.sendTextMessage(nm, null, message, sendIntent, null);
							else{
								// need a pending intent for each part
								ArrayList<PendingIntent> sendIntents = new ArrayList<PendingIntent>();

								for(int i = 0; i < messages.size(); i++)
									sendIntents.add(sendIntent);

								smsMgr.sendMultipartTextMessage(nm, null, messages, sendIntents, null);
							}

							// When number arg 2 is checked and a messaging app is present, a copy
							// is inserted into the sent box. A failure there is only logged and
							// does not stop sending.
							if(ta.getNumberArg(2).isChecked()){
								// check we have a package willing to store the message
								if(!FileUtil.isAppInstalled(getPackageManager(), "sms")){
									TaskerLog.logWarn("E", "no messaging app");
								}
								else{
									TaskerLog.logInfo("E", "store sms");
									try{
                         				ContentValues values = new ContentValues();
										values.put("address", nm);
										values.put("body", message);
										Uri newRow = getContentResolver().insert(Uri.parse("content://sms/sent"), values);
										if(newRow == null)
											TaskerLog.logWarn("E", "storage of SMS sent to " + nm + " failed");
										TaskerLog.logInfo("E", "stored");
									}
									catch(Exception e){
										TaskerLog.logWarn("E", "failed to write to messaging DB: " + e.toString());
									}
								}
							}

							// pause between recipients
							if(count < nn.length - 1)
								waitFor(200);
	    				}
    					catch(NullPointerException e){
							// The error message is chosen by cause: an empty message first, then
							// an empty number, otherwise a general failure with the exception
							// logged.
							if(TextUtils.isEmpty(message))
								reportError(977, new Object[]{configTitle, nm});
							else
							if(TextUtils.isEmpty(nm))
								reportError(1784, new Object[]{configTitle, nm});
							else{
                                reportError(1433, new Object[]{configTitle, nm});
                                TaskerLog.logException("E", configTitle, e);
                            }
						}
                    }
				}
			}
		}
	}

	private void handleRunShell(Task task){
		Bundle res = ShellRunner.getBundle(task.getExeId());
		if(res == null){
			TaskerLog.logWarn("E", "no result bundle for taskExeID " + task.getExeId());
		}
		else{
			// A task already ended, e.g. by interruption, keeps its state and no variables are
			// set.
			if(task.isEnded()){
				TaskerLog.logInfo("E", "handleRunShell: task finished already (interrupted?), skip");
			}
			else{
				TaskAction a = task.getCurrentAction();
				Bundle vars = task.getRunExtras();
				String stdout = evaluateActionText(this, a, 3, vars);
				String stderr = evaluateActionText(this, a, 4, vars);
				String rc = evaluateActionText(this, a, 5, vars);

				// getInt gives 0 when "res" is absent, but the return-code variable is stored only
				// if the key exists.
				int exitCode = res.getInt("res");
				if(!TextUtils.isEmpty(rc) && res.containsKey("res"))
					VariableStore.storeVariable(this, rc, String.valueOf(exitCode), true, vars, "rshellA");

				if(res.containsKey("out")){
					List lines = res.getStringArrayList("out");
					if(lines.size() > 0){
						if(!TextUtils.isEmpty(stdout))
							VariableStore.storeVariable(this, stdout, FileUtil.joinWith(lines, '\n'), true, vars, "rshellB");

						// When the task is a caller, stdout lines also go to its log buffer,
						// joined by newlines with no trailing one.
						if(task.isCaller()){
							StringBuilder log = task.getLogBuffer();
							if(log != null){
								boolean needsNl = false;
								for(Object o: lines){
									if(!needsNl)
										needsNl = true;
									else
										log.append('\n');

									log.append((String)o);
								}
							}
						}
					}
				}
				if(!TextUtils.isEmpty(stderr) && res.containsKey("err")){
					List lines = res.getStringArrayList("err");
					if(lines.size() > 0)
						VariableStore.storeVariable(this, stderr, FileUtil.joinWith(lines, '\n'), true, vars, "rshellFin");
				}

				int taskIndex = task.getCurrentIndex();
				// A nonzero exit ends the task only when the action reports errors; otherwise the
				// code is recorded and the task continues. The action status is OK only for exit
				// code 0.
				if(exitCode != 0 && a.isReportErrors())
					task.setEnded(true);
				else
					task.setErrorCode(exitCode);
				task.setActionStatus(taskIndex, exitCode == 0 ? ActionStatus.OK : ActionStatus.Err);
			}
		}
	}

    private void setMasterSync(TaskAction ta){
        int state = ContentResolver.getMasterSyncAutomatically() ? 1 : 0;
        int state2 = resolveToggle(state, ta.getNumberArg(0).getValue());
        // Sync is changed only on a real state change; after a 300 ms pause the power widget
        // broadcast refreshes its display.
        if(state != state2){
            ContentResolver.setMasterSyncAutomatically(state2 == 1 ? true : false);
            waitFor(300);
            sendPowerWidgetBroadcast("99");
        }
    }

    private boolean putIntSetting(int setCode, int state){
		String name = ActionSpecs.getSettingKey(setCode);

		// For code 808, when the looked-up setting key does not exist, the alternative key
		// "screen_auto" is written instead.
		if(setCode == 808){
			if(!FileUtil.hasSetting(getContentResolver(), name)){
				TaskerLog.logInfo("E", "putIntSetting: no auto-brightness found, try hero version");
				name = "screen_auto";
			}
		}

		return setSettingInt(name, state);
    }

	private boolean checkApiLevel(int code, String title){
		boolean ok = false;
		// Returns true only when the action is available. Codes in the known-unavailable list get
		// a warning naming the action; others get a generic message.
		if(!ActionSpecs.isAvailable(code)){
			// api limit not acceptable
			if(FileUtil.indexOf(code, ActionSpecs.getUnavailableCodes()) != -1)
				reportWarning(
					ResourceUtil.getString(
						this,
						898,
						ActionSpecs.getActionName(code),
						"4.2+"
					), new Object[0]);
			else
				reportMessage(656, new Object[]{title});
		}
		else
			ok = true;
		return ok;
	}

	// input 0-4: up, down, left, right, centre
	private static int sendKeyEvent(int input, int times){
		int r = -3;
		final int[] params = new int[]{ 19, 20, 21, 22, 23 };
		// Integer.MAX_VALUE means the count could not be evaluated, giving -3. A count of 0 is run
		// once. For example, input 2 with times 3 runs three "input keyevent 21" commands in one
		// exec, and -1 is returned only if exec returns 0.
		if(times != Integer.MAX_VALUE){
			if(times == 0)
				times = 1;
			String[] input2 = new String[times];
			for(int i = 0; i < times; i++)
				input2[i] = "input keyevent " + params[input];
			if(ShellRunner.exec(true, 8000L, input2, null, null) == 0)
				r = -1;
		}
		return r;
	}

} // ExecuteService
