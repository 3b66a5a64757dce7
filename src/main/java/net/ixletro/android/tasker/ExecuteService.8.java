/*
 * Runs queued tasks in a background service. The static entry points build an intent, take a wake
 * lock and start the service with it. handleStart then routes each arriving intent under the tasks
 * lock, to the wait-alarm, voice, plugin-result or task-extras handlers, and stops the service
 * once nothing is queued and no client is bound. Running tasks share the tasks list, while
 * outstanding waits live in waitingKeys with expiries in expiryMap, and results reach the work
 * thread through kickWorkThread. Helpers poll wifi and bluetooth states, read files line by line,
 * drive a shared static MediaPlayer under musicLock, notify ExecutionListeners and move through
 * if-blocks by scanning action codes with a depth counter.
 */
package net.ixletro.android.tasker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    private Handler handler;
    SharedPreferences prefs;
    private int focusMode = 1;

    private TextToSpeech tts = null;
    private long lastTime = -1L;

    private File speechFile = null;

    /**
     * Tasks being run; every access shown synchronizes on the list itself, as handleStart and
     * dispatchEventToTasks do.
     */
    List tasks = new ArrayList();
    /**
     * Start ID of the most recent start request, stored at the end of handleStart after the stop
     * check.
     */
    int lastStartId = 0;

    /**
     * Set by handleStart once the queue is empty and stopStartIdWait agrees; the wifi, bluetooth
     * and tone wait loops poll it to give up early.
     */
    Boolean timeToLeave = Boolean.valueOf(false);
    /**
     * ExecutionListeners; each notify method iterates this list while holding its lock, so any
     * change made elsewhere should hold the same lock.
     */
    List listeners = new ArrayList();

    // maps wait keys to their expiry times
    private Map expiryMap = new HashMap();

    /**
     * Keys currently waited on; addWaitType adds a key together with its expiry in expiryMap, and
     * handlePluginFinish locks this set while it records a plugin result.
     */
    volatile Set waitingKeys = new HashSet();


/**
 * Calls onTaskEvent on every listener in list order, holding the listeners lock for the whole pass
 * and returning from inside it when the iterator runs out.
 */
private void notifyListeners(int first, int second, int third)
  {
    synchronized (this.listeners)
    {
      Iterator iterator = this.listeners.iterator();
      while (true)
	if (!iterator.hasNext())
	  return;
	else
	  ((ExecutionListener)iterator.next()).onTaskEvent(first, second, third);
    }
  }

private static Object lock = new Object();

  private static Object stateLock = new Object();

  private static Pattern cachedPattern = null;

  private volatile static Bitmap cachedBitmap = null;


  
  /**
   * activeCount, counter, pendingTasks, running and paused are static playback state;
   * loadScriptFile sets them under musicLock whenever a new file list is loaded.
   */
  private static int activeCount;
  private static int counter;

  /**
   * File list built by loadScriptFile; a repeat request compares counter with its size to decide
   * whether playback has reached the end.
   */
  private static List pendingTasks;

  private static boolean running;
  
  
  private static boolean paused;
  
  /**
   * File the current pendingTasks list came from; loadScriptFile compares each resolved file with
   * it to tell a repeat request from a new one.
   */
  static File tempFile;
  
  // last line number read, per file
  private static Map cache = new HashMap();
  
  private static Object queueLock = new Object();
  
    private static LocationListener locationListener = null;
    
   // true while a start request is on its way to the service
   private static Boolean falseFlag = new Boolean(false);
     
      
   /**
    * Strings added by addPendingTask while holding the set's own lock; adding a string already
    * present leaves the set unchanged.
    */
   private static volatile Set activeIds = new HashSet();
   
   private volatile static boolean busy = false;
   

    
    private static final int[] codes = new int[] {
        0x57, 0x55, 0x58, 0x55, 0x56, 0x55
    };
    

	
	/**
	 * Records a plugin's result on its task. Code 3 leaves everything pending. Any other code
	 * removes the plugin wait, merges the returned extras into the task's local variables and
	 * marks the current action OK or Err. Example: code 2 sets error code 2 and Err, ending the
	 * task if the action reports errors; code 1 sets error code 0 and OK.
	 */
	private void handlePluginFinish(int resultCode, Bundle extras, Task task)
	{
		boolean change = false;
		
		synchronized (waitingKeys)
		{
			TaskerLog.debug("E", "handlePluginFinish: taskExeID: " + task.getExecutionId() + " result " + resultCode);
			if (resultCode == 3)
			{
				TaskerLog.debug("E", "pending result code");
			}
			else
			{
				// Removes the wait key built from this task's execution ID.
				removeWait(ActionSpecs.pluginName((long) task.getExecutionId()));
	
				BundleUtil2.mergeVariables(extras, task.getLocalVariables());
				
                TaskAction action = task.getCurrentAction();
                
                ActionStatus status;
				
			  
			// Example: 12 lands here because it is 10 or more, while 1 and 4 take the success
			// branch.
			if ((resultCode == 0) || (resultCode == 2) || (resultCode >= 10))
			{
			    // failure codes: 0, 2 and 10 upwards
			    TaskerLog.debug("E", "failure result code: " + resultCode);
	                task.setErrorCode(resultCode);
	                
	                status = ActionStatus.Err;
	                
	                // With no current action the task is always ended; otherwise it ends only when
	                // that action reports errors, and the task goes on.
	                if (action == null)
	                {
	                    TaskerLog.warn("E", "handlePluginFinish: no current action, exeID " + task.getExecutionId());
	                    task.setEnded(true);
	                }
	                else if (action.isReportErrors())
	                    task.setEnded(true);
			}
			else
			{
				// Codes -1, 1 and 4 count as success without a message. Any other code reaching
				// here, such as 7, is logged but still treated as success.
				if ((resultCode != 3) && (resultCode != -1) && (resultCode != 1) && (resultCode != 4))
					TaskerLog.warn("E", "unknown result code: " + resultCode);

				task.setErrorCode(0);
                
                status = ActionStatus.OK;
			}

	                if (action == null)
	                {
	                    TaskerLog.warn("E", "handlePluginFinish: no current action, index " + task.getCurrentIndex());
	                }
	                else action.setOwner(status);
	                change = true; // work thread has to pick up the result
			}
		}
        
		// Called after the synchronized block, so the work thread is woken only once this thread
		// has released waitingKeys.
		if (change) kickWorkThread();
	}

	 /**
	  * Logs the code and the exception text as an error event, and the full throwable under a tag
	  * built from the key.
	  */
	 private void reportPrefsError(int code, String key, Exception exception)
	  {
	    logEvent(true, "code " + code + ": " + exception.toString(), new Object[0]);
	    TaskerLog.logErrorThrowable("E", "prefsException/" + key, exception);
	  }

/**
 * Looks up the message resource with no format arguments and passes args to logEvent alongside it.
 */
private void reportError(int resId, Object... args)
	  {
	    logEvent(true, ResourceUtil.getString(this, resId, new Object[0]), args);
	  }
    
/**
 * Sends actions[index] either as an activity start through startIntent or as a plain broadcast;
 * index must lie within the array.
 */
private void sendActionIntent(int index, String[] actions, boolean activity)
{
    Intent intent = new Intent(actions[index]);

    if (activity)
    {
        TaskerLog.debug("E", "send: (activity) " + actions[index]);
        startIntent(intent, true);
    }
    else
    {
        TaskerLog.debug("E", "send (receiver): " + actions[index]);
        sendBroadcast(intent);
    }
}    
    
    /**
     * Sends one media-button KeyEvent, built with a repeat count of 0, as an ordered broadcast, so
     * receivers get it in priority order.
     */
    private void sendMediaKey(long lastEventTime, long currentTime, int currentKeyAction, int code, int keyRepeat)
    {
        int repeat = 0;
        TaskerLog.debug("E", "rep: " + repeat);
        Intent intent = new Intent("android.intent.action.MEDIA_BUTTON", null);
        intent.putExtra("android.intent.extra.KEY_EVENT", new KeyEvent(lastEventTime, currentTime, currentKeyAction, code, repeat));
        sendOrderedBroadcast(intent, null);
    }	
    
    /**
     * Adds the elapsed time to the current action of each running task,
     * only of those with the given execution IDs if forceFlags isn't null.
     */
private void dispatchEventToTasks(long elapsed, int[] forceFlags)
{        
    synchronized (tasks)
    {
        for (final Task task : (List<Task>) tasks)
        {
            // Finished tasks are skipped even when their ID is listed in forceFlags.
            if (task.isFinished()) continue;

            if (forceFlags != null)
                if (CommonUtil.indexOf(task.getExecutionId(), forceFlags) == -1)
                    continue;

            // A task with no current action gets no elapsed time added.
            TaskAction current = task.getCurrentAction();
            if (current != null)
                current.addElapsed(elapsed);
        }
    }
}
	    	
	/**
	 * A notification with a stored entry in the notification prefs is cancelled from that stored
	 * string and the entry removed; otherwise it is cancelled by ID alone. commit writes
	 * synchronously, so the entry is gone before the method returns.
	 */
	private void cancelNotification(NotificationManager notifMan, int which)
	{
		if (hasPref(which))
		{
			NotificationUtil.cancelStored(this, getNotificationPrefs().getString(String.valueOf(which), null), which);
			getNotificationPrefs().edit().remove(String.valueOf(which)).commit();
		}
		else notifMan.cancel(which);
	}

    
    /**
     * Polls every 100 ms until the adapter's on/off state matches wantedState, timeToLeave is set,
     * or more than 10 seconds pass. All three ways out return the same, so a caller can't tell a
     * timeout from success.
     */
    private void waitForBluetoothState(BluetoothAdapter btAdapter, int wantedState)
    {
        long startTime = System.currentTimeMillis();
        TaskerLog.debug("E", "wait for BT state " + wantedState);
        boolean done = false;
        while (!done)
        {
            if (timeToLeave)
                done = true;
            else 
            {
                // isEnabled is read as STATE_ON and anything else as STATE_OFF, so any other
                // wanted state never matches and waits out the full 10 seconds.
                done = btAdapter.
                isEnabled() ? BluetoothAdapter.STATE_ON == wantedState : BluetoothAdapter.STATE_OFF == wantedState;

                if (!done) 
                {
                    if (System.currentTimeMillis() - startTime > 10000L)
                        done = true;
                    else 
                        waitFor(100L);
                }
            }
        }        
                
        TaskerLog.debug("E", "done");
    }    
    
    
    /**
     * Resets by setting the proxy state to None with no value.
     */
    public static void resetService(Context context)
    {
    	setProxyState(ProxyState.None, null);
    }
    
    /**
     * Marks a start as in flight, takes a wake lock and starts the service with the intent;
     * handleStart clears the flag when the intent arrives. The lock is acquired before
     * startService, so it is already held by the time the service starts.
     */
    public static void queueIntent(Context context, Intent intent)
    {
        synchronized(falseFlag)
        { 
        	falseFlag = true;

        	LockManager.acquire(context, "E", true, false);

        	context.startService(intent);
    	}
    }
    
    
 /**
  * The task name goes into the data URI under the task scheme; output is encoded with
  * StringEncoder and left out when null.
  */
 public static void broadcastTaskComplete(Context context, String name, String output, boolean success)
  {
    Intent intent = new Intent("net.ixletro.android.tasker.ACTION_TASK_COMPLETE");
    intent.setData(Uri.fromParts("task", name, null));
    intent.putExtra("success", success);
    if (output != null)
      intent.putExtra("output", StringEncoder.encode(output));
      
    context.sendBroadcast(intent);
  }    
    
	
	/**
	 * Builds the start intent and hands it to queueIntent, so running a task always goes through
	 * the service rather than running on the caller's thread.
	 */
	public static void runTask(Context context, Task task, int additionalFlags, int initialDataSource, int perfFlags, final String originator, final List paramList2, final String paramString2, final Bundle paramBundle)
	{
		Intent intent = buildTaskIntent(context, task, additionalFlags, -1, perfFlags, originator, paramList2, paramString2, paramBundle);
		queueIntent(context, intent);
	}
	

	/**
	 * Maps frunNow to the flag 1 or 0 and passes context_source as the string parameter; the other
	 * optional values go as null or -1.
	 */
	public static void runTaskWithList(Context context, Task task, List context_data_items, String context_source, boolean frunNow)
	{
		runTask(context, task, frunNow ? 1 : 0, -1, -1, null, null, context_source, null);
	}
	
	/**
	 * Does nothing when there is no player. Otherwise it stops the player if playing, then either
	 * releases it and clears the static field or resets it for reuse, and tells VariableStore that
	 * media stopped. loadScriptFile calls it while holding musicLock.
	 */
	private static void stopMediaPlayer(Context context, boolean release)
	{
		if (mediaPlayer != null)
		{
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();

			if (release)
			{
				mediaPlayer.release();
				mediaPlayer = null;
			}
			else
				mediaPlayer.reset();
			VariableStore.onMediaStopped(context, true);
		}
	}
	

	/**
	 * Same as runActionsWithOptions with no communication data, source, bundle or originator.
	 */
	public static void runActions(Context context, TaskAction[] actions, int maxPriority, boolean startNow)
	{
		runActionsWithOptions(context, actions, maxPriority, startNow, null, null, null, null);
	}
	
	/**
	 * Wraps the actions in a new task at the given priority, skipping null entries, then runs it.
	 * Example: [a, null, b] gives a two-action task; if every entry is null nothing is queued and
	 * a warning is logged.
	 */
	public static void runActionsWithOptions(Context context, TaskAction[] actions, int maxPriority, boolean startNow, List contextCommunicationData, String contextSource, Bundle bundle, String originator)
	{
		Task task = DataStore.newTask();
		task.setPriority(maxPriority + 0);
		for (int i = 0; i < actions.length; i++)
		{
			TaskAction action = actions[i];
			if (action == null)
			{
			    TaskerLog.warn("E", "lass: skipping null action index " + i);
			    continue;
			}
			task.addAction(action);
		}
        
		if (task.getActionCount() > 0)
		{
			runTask(context, task, startNow ? 1 : 0, -1, -1, originator, contextCommunicationData, contextSource, bundle);
		}
		else
			TaskerLog.warn("E", "lass: no actions to execute");
	}	
	
	/**
	 * Always runs at priority 5 and starts at once.
	 */
	public static void runActionsDefault(Context context, TaskAction[] actions, boolean b)
	{
	runActionsWithOptions(context, actions, 5, true, null, null, null, null);
	}
	
	
    /**
     * Handles one start request under the tasks lock. It clears the in-flight flag and routes the
     * intent by its action. Then, if no task is queued and no client is bound, it asks
     * stopStartIdWait to stop for this ID and sets timeToLeave only when that call agrees.
     */
    private void handleStart(Intent intent, int startId)
    {
        synchronized (tasks)
        {
            // Pairs with queueIntent, which sets the flag before calling startService.
            falseFlag = false;

            TaskerLog.debug("E", "++++ on start, ID: " + startId);

            // A null intent still reaches the empty-queue check below, so the service can stop.
            if (intent == null)
                TaskerLog.debug("E", "onStart: null intent");
            else
            {
                String action = intent.getAction();
                // Wait alarms only wake the work thread, and voice and plugin results go to their
                // own handlers; any other intent is read as task extras.
                if (action != null && action.equals("net.ixletro.android.tasker.WILLYUM"))
                {
                    TaskerLog.debug("E", "got wait alarm ");
                    kickWorkThread();
                }
                else if (action != null && action.equals("net.ixletro.android.tasker.RECCY"))
                    handleVoiceResults(intent);
                else if (action != null && action.equals("net.ixletro.android.tasker.ACTION_PLUGIN_FINISHED"))
                    onPluginFinished(intent);
                else
                {
                    Bundle extras = intent.getExtras();
                    if (extras == null)
                        TaskerLog.debug("E", "onStart: null extras");
                    else
                        handleExtras(extras, true);
                }
            }
            
            // Runs after routing, so a task just queued from the extras keeps the service alive.
            if (tasks.size() == 0)
            {
                if (hasBoundClients())
                    TaskerLog.debug("E", "queue empty but not stopping, have bound client(s)");
                else
                {
                    TaskerLog.debug("E", "onStart: queue empty, stop self " + startId);

                    // A false result means a newer start request is pending, so the service stays
                    // up for it.
                    if (!stopStartIdWait(startId))
                        TaskerLog.debug("E", "onStart: queue empty but not stopping, new intent waiting");
                    else
                    {
                        TaskerLog.debug("E", "nothing waiting set timeToLeave");
                        timeToLeave = true;
                    }
                }
            }
            lastStartId = startId;


            TaskerLog.debug("E", "onstart done: " + startId);
        }


    } 
    

// spec is "key:value"; the value's type is taken from its form (L suffix long, D suffix double)
static private void addExtraFromString (Intent intent, String spec)
{
    String val = null;
    String type = null;
	
	// Splits on the first colon only, so the value may hold colons: 'k:a:b' gives key k and value
	// a:b.
	String[] parts = spec.split(":", 2);
	if (parts.length == 2)
	{
	    String key = parts[0].trim();
	    val = parts[1].trim();
		if ((!TextUtils.isEmpty(key)) && (!TextUtils.isEmpty(val)))
		{
		    // Types are tried in the order int, boolean, float, long, double, string. Example: '5'
		    // becomes int 5, 'true' boolean, '2.5' float, '7L' long 7, '2.5D' double and 'abc'
		    // string.
		    if (!(val.endsWith("L")))    
		    {
		        try
		        {
		            intent.putExtra(key, Integer.valueOf(val).intValue());
		            type = "int";
		        }
		        catch (Exception ignored) {}
		    }
		    
		    // The match is case-sensitive, so 'True' fails here and, failing the numeric parses
		    // too, ends up a string.
		    if ((type == null) && ((val.equals("true")) || (val.equals("false"))))
		    {
		        intent.putExtra(key, Boolean.valueOf(val).booleanValue());
		        type = "bool";
		    }
		    
		    // The D check matters because Float.valueOf itself accepts a trailing d or D; without
		    // it '2.5D' would become a float. A lowercase '2.5d' still does.
		    if ((type == null) && !(val.endsWith("D")))
		    {
		        try
		        {
		            intent.putExtra(key, Float.valueOf(val).floatValue());
		            type = "float";                 
		        }
		        catch (Exception ignored) {}
		    }
		    
		    // Long and double drop the one-letter suffix before parsing; a value such as 'xL' that
		    // still fails falls through to a string.
		    if ((type == null) && (val.endsWith("L")))
            {
                try
                {
                    intent.putExtra(key, Long.parseLong(val.substring(0, val.length() - 1)));
                    type = "long";
                }
                catch (NumberFormatException ignored) {}
            }


		    
		    if ((type == null) && (val.endsWith("D")))
            {
                try
                {
                    intent.putExtra(key, Double.parseDouble(val.substring(0, val.length() - 1)));
                    type = "double";
                }
                catch (NumberFormatException ignored) {}
            }

		    if (type == null)
		    {
		        intent.putExtra(key, val);
		        type = "string";
		    }
		    
	        TaskerLog.debug("E", "added " + type + " extra: " + key + "/" + val);
		}
		else TaskerLog.error("E", "action/component intent: empty extra key/val");
	}
	else TaskerLog.warn("E", "ignoring bad extra format: " + spec);
}
	


    /**
     * Waits up to ten seconds for the wifi state, or the wifi tether state if ap is set,
     * to reach the wanted state.
     */
private void waitForWifiState(WifiManager wifiMan, int wantedState, boolean ap)
{
    long sp = System.currentTimeMillis();
    if (ap) 
        TaskerLog.debug("E", "wait for wifi tether state " + wantedState);
    else 
        TaskerLog.debug("E", "wait for wifi state " + wantedState);
    boolean done = false;
    while (!done)
    {
        // Checked before every poll; the 10-second limit counts from entry, and polling happens
        // every 200 ms.
        if (timeToLeave) 
            break;
        else if (System.currentTimeMillis() - sp >= 10000L) 
            break;
        else 
        {
            int current = ap ? WifiUtil.getApState(wifiMan) : wifiMan.getWifiState();
            done = (current == wantedState);

            if (!done) waitFor(200L);
        }
    }

    // done is only true after a matching read, so the log tells success apart from a timeout or
    // timeToLeave.
    if (done)
        TaskerLog.debug("E", "ap: " + ap + ", got wanted state " + wantedState);
    else
        TaskerLog.debug("E", "timout/timetoleave");
}
	


public static void addPendingTask(String s)
{

    synchronized (activeIds)
    {
        activeIds.add(s);
    }
}
	
	
/**
 * Registers a wait key with an expiry from futureMillis(time). A key already present keeps its
 * original expiry, so repeating a wait never extends it.
 */
private void addWaitType(String type, int time)
{
    TaskerLog.debug("E", "add wait type " + type + " time " + time);
    if (waitingKeys.contains(type))
    {
        TaskerLog.warn("E", "already waiting for " + type);
    }
    else
    {
        waitingKeys.add(type);
        expiryMap.put(type, futureMillis(time));
    }
    TaskerLog.debug("E", "add wait type " + type + " done");
}
  /**
   * Reads one non-empty line into varName, or in paragraph mode (action code 416) a run of
   * non-empty lines up to an empty one. lineNumber 0 means the one after the last read from this
   * file, as kept per file in the static cache. Empty lines are never counted.
   */
  private void readFileLines(String taskName, int actionCode, File file, int lineNumber, String varName, Bundle localVars)
  {
    String line = null;
    StringBuilder builder = null;
    try
    {
      BufferedReader reader = new BufferedReader(new FileReader(file));
      boolean newLine = true;
   	int n = 0; // line number
      
      if (lineNumber == 0)
      {
      	// auto: use number 1 higher than last
      	if (cache.containsKey(file))
      		lineNumber = 1 + ((Integer)cache.get(file)).intValue(); // last line number cache hit
      	else 	lineNumber = 1;
      }
      
      boolean done = false;
      while (!done)
      {
	        line = reader.readLine();
            if (line == null)
              	done = true;
            else if (line.length() > 0)
            {

            	// In paragraph mode newLine stays false until an empty line, so n counts
            	// paragraphs, not lines. Example, lineNumber 2 over 'a','b','','c','d': 'a' starts
            	// paragraph 1, 'c' starts paragraph 2, and the result is 'c\nd'.
            	if ((newLine == true) &&
            		(++n == lineNumber))
            			builder = new StringBuilder(1024);
      
              if (builder != null)
              {
                builder.append(line.trim());
                builder.append("\n");
              }
              if (actionCode == 416)	// paragraph mode: read on until an empty line
              	newLine = false;      
            }
            else newLine = true;
            	
            // Once collecting, reading stops at the first point newLine is true: right after the
            // line in line mode, at the next empty line in paragraph mode. End of file also stops
            // it.
            if ((builder != null) && (newLine == true))
              done = true;
	    }

      reader.close();
      // No matching line sets the variable to EOF.
      if (builder == null)
        runTaskEvent(varName, "EOF", localVars, taskName);
      else
      {
        cache.put(file, Integer.valueOf(n));
        runTaskEvent(varName, builder.toString().trim(), localVars, taskName);
      }
    }
    catch (FileNotFoundException fileNotFound)
    {
      reportMessage(216, new Object[] { taskName, file.toString() });
    }
    catch (IOException ioException)
    {
      reportMessage(1055, new Object[] { taskName, file.toString() });
    }
    if ((line == null) && (builder == null))
      cache.remove(file);
  }  

/**
 * Hands title, text and length to the handler as a bundle; text is cut to at most 4095 characters.
 */
private void postTaskText(String title, String text, int length)
{
    Message message = this.handler.obtainMessage();
    Bundle bundle = new Bundle();
    bundle.putString("ti", title);
    bundle.putString("tx", text.substring(0, Math.min(text.length(), 4095)));   
    bundle.putInt("l", length);
    message.setData(bundle);
    this.handler.sendMessage(message);
}

/**
 * Both task-event helpers set the variable through VariableStore and differ only in where the
 * local variable bundle comes from.
 */
private void runTaskEvent(String name, String value, Bundle vars, String caller)
{
    VariableStore.setVariable(this, name, value, true, vars, caller);
}

private void runTaskEventForAction(String name, String value, Task task, String caller)
{
    VariableStore.setVariable(this, name, value, true, task.getLocalVariables(), caller);
}

  /**
   * Plays a list of files. If the resolved file equals tempFile the current list is reused, and
   * once counter has reached its size the cache is cleared and the player released. Any other file
   * builds a new list, and if it is not empty the playback state is reset for it.
   */
  private void loadScriptFile(String task_name, String path, TaskAction action, Bundle contextBundle)
  {
    File file = resolveFile(path, task_name, true, false, true);
    if (file == null) {
      reportMessage(1956, new Object[] { task_name, path });
    } else {
      synchronized (musicLock) {
        if ((tempFile != null) && (tempFile.equals(file))) {
          // counter equal to the list size means playback has reached the end, so this repeat
          // request stops it instead of playing on.
          if (counter == pendingTasks.size()) {
            clearCache();
            synchronized (musicLock) {
              stopMediaPlayer(this, true);
            }
          }
        } else {
          try {
            Integer loops = getIntParam(action, 5, contextBundle);
            if (loops != null) {
              boolean random = action.getBoolArg(3).isTrue();
              // The limit given to listFiles is Integer.MAX_VALUE when loops is 0 or random order
              // is set, else loops. Example: loops 3 in order lists at most 3 files, while loops 3
              // random lists all and trims below.
              pendingTasks = CommonUtil.listFiles(file, action.getBoolArg(1).isTrue(), action.getBoolArg(2).isTrue(), loops.intValue() != 0 ? random ? Integer.MAX_VALUE : loops.intValue() : Integer.MAX_VALUE, 0);
              // random order: drop random entries until the wanted count remains
              if ((random) && (loops.intValue() > 0)) {
                Random r = new Random();
                while (pendingTasks.size() > loops.intValue())
                  pendingTasks.remove(r.nextInt(pendingTasks.size()));
              }
            }
          } catch (OutOfMemoryError e) {
            reportMessage(884, new Object[] { task_name });
          }
          // If loops was null or memory ran out, pendingTasks keeps its earlier value. An empty
          // list reports an error and leaves tempFile as it was.
          if (pendingTasks != null) {
            if (pendingTasks.size() == 0) {
              reportError(713, new Object[] { file });
            } else {
              tempFile = file;
              running = action.getBoolArg(3).isTrue();
              activeCount = -1;
              paused = action.getBoolArg(4).isTrue();
              counter = 0;
            }
          }
        }
        // Any list still loaded, whether just built or from an earlier call, is played.
        if (tempFile != null) {
          playTrack();
        }
      }
    }
  }

/**
 * With no alarm name the broadcast sets power through the power extra; with a name it enables or
 * disables that alarm. The intent is logged before sending.
 */
private void sendGentleAlarmBroadcast(String alarmName, boolean enable)
{
  Intent intent;
  if (TextUtils.isEmpty(alarmName)) {
    intent = new Intent("com.mobitobi.android.gentlealarm.POWER");
    intent.putExtra("power", enable);
  } else {
    intent = new Intent("com.mobitobi.android.gentlealarm.ENABLE_ALARM");
    intent.putExtra("enable", enable);
    intent.putExtra("name", alarmName);
  }
  TaskerLog.logIntent(intent.getAction(), intent);
  sendBroadcast(intent);
}
  
  
/**
 * Launches a script from the sl4a/scripts folder on external storage through the scripting app's
 * launcher activity, in the foreground or background. A missing file reports an error instead.
 */
private void launchScript(String scriptName, boolean foreground, String varSpec, Bundle localVars)
{
    File scriptDir = new File(Environment.getExternalStorageDirectory(), "sl4a/scripts");
    File scriptFile = new File(scriptDir, scriptName);
    if (scriptFile.exists())
    {
        Intent intent = new Intent(foreground ? "com.googlecode.android_scripting.action.LAUNCH_FOREGROUND_SCRIPT" : "com.googlecode.android_scripting.action.LAUNCH_BACKGROUND_SCRIPT");
        intent.setComponent(new ComponentName("com.googlecode.android_scripting", "com.googlecode.android_scripting.activity.ScriptingLayerServiceLauncher"));
        intent.putExtra("com.googlecode.android_scripting.extra.SCRIPT_PATH", scriptFile.toString());
        TaskerLog.debug("E", "ACTION: " + intent.getAction());
        TaskerLog.debug("E", "COMPONENT: " + intent.getComponent().toString());    
        TaskerLog.debug("E", "EXTRA SCRIPT KEY/PATH: com.googlecode.android_scripting.extra.SCRIPT_PATH / " + scriptFile);

        // pass the listed variables to the script as string extras
        if (!TextUtils.isEmpty(varSpec))
        {
            // varSpec is a comma-separated list of variable names; each one with a value goes in
            // as a string extra under its own trimmed name, and unset ones are skipped.
            String[] names = varSpec.split(",");
            if (CommonUtil.isEmpty((Object[]) names))
                TaskerLog.warn("E", "couldn't get any variable definitions from spec");
            else
                for (String name : names)
                {
                    String variable = name.trim();
                    String val = VariableStore.getValue(this, variable, localVars);
                    if (val == null) continue;
                    TaskerLog.debug("E", "EXTRA: VAR: " + variable + " value: |" + val + "|");
                    intent.putExtra(variable, val);
                }
        }
        startIntent(intent, true);
    }
    else
        reportError(1179, new Object[] { scriptName });
}

private void logErrorMessage(String message, Object... args)
{
	logEvent(true, message, args);
}

/**
 * Calls onActionEvent on each listener while holding the listeners lock.
 */
private void notifyActionEvent(int first, int second, int third, int fourth)
{
    synchronized (listeners)
    {
        for (ExecutionListener listener : (List<ExecutionListener>) listeners)
            listener.onActionEvent(first, second, third, fourth);
    }
}

/**
 * Reports a finished action and its status to every listener while holding the listeners lock.
 */
private void notifyActionFinished(int first, int second, int third, ActionStatus status, int fourth, int fifth)
{
    synchronized (listeners)
    {
        for (ExecutionListener listener : (List<ExecutionListener>) listeners)
            listener.onActionFinished(first, second, third, status, fifth);
    }
}

/**
 * Walks back to the action with code 39 that opens the current block, counting 40 codes so nested
 * blocks are passed over, and resets each action it steps across. It stops at the start when
 * getPrevActionCode returns -1. Example, codes [39, 39, x, 40, y] from y: 40 raises depth to 2, x
 * is passed, index 1 drops it to 1, index 0 to 0.
 */
private static void skipToStartOfBlock(Task task, int tIf, int tElse, boolean setNewState)
{
    
    TaskerLog.debug("E", new StringBuilder().append("skipToStartOfBlock, ").append(39).toString());

    int depth = 1;
    while (true)
    {
        int code = task.getPrevActionCode();
        if (code == 40) depth++;
        else if (code == 39)
        {
            // The matching opener is stepped onto but not reset.
            if (--depth == 0)
                {
                    task.retreatAction();
                    return;
                }
        }
        else if (code == -1)
            return;
        task.retreatAction();
        task.getCurrentAction().reset();
    }
}
  
/* sets the state of the first action of the block before position posActionE */
        private static void setIfElseState(Task task, int posActionE, boolean state)
{
    // An empty result means no block header was found, which is logged instead of setting any
    // state.
    final List actions = task.getBlockActions(posActionE, false, false, true);
    if (actions.isEmpty())
    {
        TaskerLog.error("E", "task " + "position " + posActionE + ": else without header if");
    }
    else ((TaskAction)actions.get(0)).setActive(state);
}


/**
 * Walks forward from the current action, counting nested tIf codes. It stops on the matching
 * tEndIf, just before a tElse at depth 1, or at the last action when getNextActionCode returns -1.
 * Example from tIf over [tIf, a, tIf, b, tEndIf, tElse]: the inner tEndIf brings depth back to 1,
 * then it stops on that tEndIf before the tElse.
 */
private static void skipToEndOfBlock(Task task, int tIf, int tElse, int tEndIf, boolean forElse)
{
    int depth = 1;

    while (true)
    {
        int code = task.getNextActionCode();
        if (code == tIf)
            depth++;
        else if (code == tEndIf)
        {
            if (--depth == 0)
                {
                    task.advanceAction();
                    TaskerLog.debug("E", "skipToEndOfBlock, " + tIf + ", new action " + task.getCurrentIndex());
                    return;
                }
        }
        else if (((code == tElse) && (depth == 1)) || (code == -1))
        {
            TaskerLog.debug("E", "skipToEndOfBlock, " + tIf + ", new action " + task.getCurrentIndex());
            return;
        }
        task.advanceAction();

        // With forElse set, each action stepped onto is reset, except a matching tEndIf, which
        // returns first.
        if (forElse)
        {
            TaskerLog.debug("E", "in-between action: " + code + ": clear state");
            task.getCurrentAction().reset();
        }
    }
}


private void addRunLogEntry(Task task, RunLogEntry entry)
{
    RunLog.add(this, prefs, entry, task);
}
  
/**
 * Polls in chunkMillis steps until timeToLeave, the player reports finished, or its duration has
 * passed since entry. The check comes before each wait, so it can run up to one chunk past the
 * duration.
 */
private void waitUntil(TonePlayer player, long chunkMillis)
{
    long totalMillis = player.getDuration();
    long startTime = System.currentTimeMillis();

    while (true)
    {
        if (timeToLeave) break;
        if (player.isFinished()) break;
        if (System.currentTimeMillis() >= startTime + totalMillis) 
            break;
        
        waitFor(chunkMillis);
    }
}


/**
 * Maps the first int argument to two flags: 0 gives on only, 1 off only, 2 both, and any other
 * value neither. Both go to updateLocationListeners.
 */
private void applyActionResult(TaskAction action)
{
        int setting = action.getIntArg(0).getValue();

        boolean on =
            (setting == 0) ||
            (setting == 2);

        boolean off =
            (setting == 1) ||
            (setting == 2);

        updateLocationListeners(on, off, true, true);
}

/**
 * Adds one button per list item when the device supports notification actions. A button with a
 * task gets a broadcast PendingIntent to the internal static receiver. The intent carries the
 * button's action packed as a one-action task and, when a bundle is given, the local variables
 * that action names.
 */
private void addNotificationActions(TaskAction action, Notification.Builder builder, int i, boolean withExpandIcon, Bundle bundle)
{
    if (action.hasButtons())
        if (DeviceInfo.supportsNotificationActions())
        {
            List buttons = action.getButtons();
            for (int b =0; b < buttons.size(); b++)
            {
                ListItem button = (ListItem)buttons.get(b);
                // Buttons without a task are added with a null intent.
                PendingIntent intent = null;

                if (button.hasTask())
                {
                    String name = AppInfo.getPackage() + ".ReceiverStaticInternal";
                    Intent ai = new Intent("net.ixletro.android.tasker.WIDICKYUM");
                    ai.setClassName(getPackageName(), name);

                    if (bundle != null)
                       ai.putExtra("lvars", CommonUtil.filterBundle(bundle, action.getVariableNames()));

                    Task buttonTask = DataStore.newTask();
                    buttonTask.addAction(button.getAction());
                    ai.putExtra("mcro", buttonTask.pack(0).toBundle());

                    // request code unique per notification and button
                    int code = i * 3 + 90000 + b;
                    
                    // The code also goes into the data URI because PendingIntents that differ only
                    // in extras match each other, and FLAG_UPDATE_CURRENT would then overwrite the
                    // earlier button's extras.
                    ai.setData(Uri.fromParts(ExecuteService.class.getSimpleName(), Integer.toString(code), null));

                    intent = PendingIntent.getBroadcast(this, code, ai, PendingIntent.FLAG_UPDATE_CURRENT);
                }
                
                IconSource ibutton = button.getIcon();
                    
                // Kid.isActive decides how the icon is loaded; the label is expanded with the
                // bundle's variables, or left null when the button has none.
                DeviceInfo.addAction(
                				builder, 
                				Kid.isActive(this) ? ibutton.loadIcon(this, AppInfo.getPackage()) : ibutton.load(this),
                				button.hasLabel() ? VariableStore.expand(this, button.getLabel(), false, false, true, bundle) : null,
                										intent);
                if (withExpandIcon)
                    builder.setLargeIcon(
                						BitmapFactory.decodeResource(
                								getResources(), 
                								net.ixletro.android.tasker.R.drawable.hd_zzz_note_navigation_expand)
                						); 
           } 
        } 
} 

/**
 * Guards the static playback state and mediaPlayer; loadScriptFile holds it for its whole body.
 */
static Object musicLock = new Object();  
/**
 * volatile, so the null that stopMediaPlayer stores on release is seen by other threads.
 */
static volatile MediaPlayer mediaPlayer = null;
}
