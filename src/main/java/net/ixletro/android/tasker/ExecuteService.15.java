package net.ixletro.android.tasker;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.LocationListener;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ExecuteService extends MyService
    implements MediaRecorder.OnErrorListener 
{
    private static Object lock = new Object();

    // user preferences
    SharedPreferences prefs;

    static File tempFile;

    private File speechFile = null;
    
    private static List pendingTasks;
    private static int counter;
    private static int activeCount;
    private static boolean running;
          
    private static volatile Bitmap cachedBitmap = null;

    private Handler handler;
    private Handler handler2;
    private Handler handler3;
    private Handler uriHandler;
    private Handler mainHandler;
    
    volatile int exitCode;
    private static volatile boolean busy = false;

    private static Object stateLock = new Object();
    private static Pattern pattern = null;
    private static Map cache = new HashMap();

    private static Object queueLock = new Object();        
        
    private static Object focusLock = new Object();
    private TextToSpeech tts = null;

    private static LocationListener locationListener = null;
    private static LocationListener gpsListener = null;

    private long lastTime = -1L;
    
    private static Boolean falseFlag = new Boolean(false);

    private static Set activeGroups = new HashSet();

    private AudioManager.OnAudioFocusChangeListener focusListener = null;
        
    // list of outstanding tasks
    List tasks = new ArrayList();
    
    private boolean audioFocusHeld = false;
    private boolean active3 = false;
        
    Boolean timeToLeave = false;

    List listeners = new ArrayList();
    
    WorkThread workThread = null;
    
    static Object musicLock = new Object();
    
    Map groupTasks = new HashMap();
    
    volatile Set waitingKeys = new HashSet();
    
    HashMap jsiInstances = new HashMap();
    
    private static MediaRecorder recorder = null;
    private static Object recorderLock = new Object();

    // picks the queued task to run next; null if none
    final Task chooseNextTask() {
        if(tasks.size() > 0)
        {
        	Map ridBaseTimeMap = new HashMap();
        	final int minPri = getMaxSceneZ();
        	long lowestWait = Long.MAX_VALUE;
        	Map pidLowestPriMap = new HashMap();
        	
        	for(Task task2 : (List<Task>)tasks)
        	{
        		if(!task2.isRunning()) {
	        		pidLowestPriMap.put(task2.getResultCode(), findMaxSceneIndex(task2));

	        		final int pid = task2.getParentId(); 
	        		if(pid != -1)
	        		{
	        			long known = ridBaseTimeMap.containsKey(pid) ? ((Long)ridBaseTimeMap.get(pid)).longValue() : Long.MAX_VALUE;
	        			long baseTime = task2.getBaseTime();
	        			// keep the earliest base time per parent
	        			if(baseTime < known)
	        				ridBaseTimeMap.put(pid, baseTime);
	        		}
        		}
        	}
        	
        	int topPri = -1;
        	int tc = -1;

        	// pass 0: non-wait actions by priority, pass 1: wait actions by shortest wait
        	for(int pass = 0; pass < 2; pass++)
        	{
                for(int qi = tasks.size() - 1; qi >= 0; qi--) {
                	Task task = (Task)tasks.get(qi);
	        		if(!task.isRunning()) {
	                	final int pid = task.getParentId(); 
	                	final TaskAction ta = task.getCurrentAction();
	                   	final int actionCode = ta.getCode();
	                	
	                	final int firstPass = (actionCode != 30 && actionCode != 35) ? 0 : 1;

	                	int priority = task.getPriority();

	                	if(pid != -1 && task.getBaseTime() > ((Long)ridBaseTimeMap.get(pid)).longValue()) {
	                		Logger.logInfo("E", "qc: reject: earlier received from same pid (" + pid + ") in queue" + task.getNameOrId());
	                	}
	                	else if(
	                		task.hasFlaggedIds() && 
	                		((Integer)pidLowestPriMap.get(task.getResultCode())).intValue() >= priority
	                	) {
	                		Logger.logInfo("E", "qc: REJ: have higher pri child " + task.getNameOrId());
	                	}
	                	else if(pass == firstPass) {
	                		if(pass == 0) {
	                			if(priority > topPri && priority >= minPri)
	                			{
			                		final String group = ActionGroups.getDisplayText(this, ta, task.getLocalVars(), task.getResultCode());
			                		
			                		if(
			                				// a speech task is already running
			                				(group != null && group.equals("Speech Group") && tts != null && waitingKeys.contains("Speech Group")) ||
			                				(group != null && group.equals("Fix Group") && (audioFocusHeld || active3)) ||
			                				// this group is already running
			                				(group != null && groupTasks.containsKey(group))
			                		) {
			                			priority = topPri;
			                		} else {
				                		tc = qi;
			                		}
			                		topPri = priority;
	                			}
	                		} else {
	                			final long waitMs = getWaitTimeMs(task.getCurrentAction(), task.getLocalVars());
	                			if(waitMs >= lowestWait) {
	                				Logger.logInfo("E", "qc: REJ: wait: not lowest " + task.getNameOrId());
	                			} else {
	                				Logger.logInfo("E", "qc: ACC: wait: " + waitMs + "ms " + task.getNameOrId());
	                				lowestWait = waitMs;
	                				tc = qi;
	                			}
	                		}
	                	}
	        		}
                }
               
                if(tc != -1)
                    break;
            }

            if(tc != -1)
            {
            	if(topPri <= 21) {
            		try {
	            		Task userTask = (Task)tasks.remove(tc);
	            		tasks.add(0, userTask);            			
	            		tc = 0;            			
                    } catch(Exception e) {
                        Logger.logErrorThrowable("E", "choosingQueueTaskA", e);
                    }
	        	}

            	try {
            		return (Task)tasks.get(tc);
                } catch(Exception e) {
                    Logger.logErrorThrowable("E", "choosingQueueTaskB", e);
                }
           }                        
        }
        return null;
    }

    private int playTone(String procName, TaskAction ta, Bundle localVars)
    {
    	int result = -3;

    	final int frequency = evalIntArg(ta, 0, true, false, localVars);
    	final int durationMS = evalIntArg(ta, 1, true, true, localVars);
    	final int amplitude = evalIntArg(ta, 2, true, true, localVars);
    	
    	if(frequency != Integer.MAX_VALUE && durationMS != Integer.MAX_VALUE && amplitude != Integer.MAX_VALUE)
    	{
	    	final int streamIndex = getIntParam(ta, 3);
	    	
	    	Logger.logInfo("E", procName + ": freq " + frequency + " dur: " + durationMS + " stream: " + streamIndex);
	    	
	    	TonePlayer player = new TonePlayer(frequency, durationMS, (short)amplitude);
	    	
	    	if(player.play(streamIndex))
	    	{
	    		Logger.logInfo("E", procName + ": wait for track to finish");
	    		waitUntil(player, 100L);
	    		Logger.logInfo("E", procName + ": done");
	    		result = -1;
	    	}
	    	
	    	player.release();
    	}
	    	    	
    	return result;
    }
    
    final void playTrack()
    {
    	if(pickTrack())
    	{
        	while(
        			!playMusicFile((File)pendingTasks.get(activeCount), 0, false, AudioManager.STREAM_MUSIC) &&
        			pickTrack()
        			)
	        ;
    	}                                                                                             
    }

    private int playMorse(String procName, TaskAction ta, Bundle localVars)
    {    	
    	int result = -3;

    	final int frequency = evalIntArg(ta, 1, true, false, localVars);
    	final int signalLengthMS = evalIntArg(ta, 2, true, true, localVars);
    	final int amplitude = evalIntArg(ta, 3, true, true, localVars);

    	if(frequency != Integer.MAX_VALUE && signalLengthMS != Integer.MAX_VALUE && amplitude != Integer.MAX_VALUE)
    	{
	    	final int streamIndex = getIntParam(ta, 4);
	
	    	String message = evalArg(ta, 0, localVars);
	    	if(!TextUtils.isEmpty(message))
	    	{
    			final TonePlayer dotPlayer = new TonePlayer(frequency, MorseCode.getDuration(0, signalLengthMS), (short)amplitude);
    			final TonePlayer dashPlayer = new TonePlayer(frequency, MorseCode.getDuration(1, signalLengthMS), (short)amplitude);
	    		    		
        		boolean ok = true;
        		
    			Iterator morseIt = MorseCode.encode(message).iterator();
    			while(ok && morseIt.hasNext())
    			{
    				final Integer morseElement = (Integer)morseIt.next();

    				TonePlayer playNow = null;

    				long delayMS = 0;
    				switch(morseElement.intValue())
    				{
    				case 0:	playNow = dotPlayer; break;
    				case 1:	playNow = dashPlayer; break;
    				case 2:
    				case 3:
    				case 4: delayMS = MorseCode.getDuration(morseElement.intValue(), signalLengthMS); break;
    				default: Logger.logError("E", procName + ": unknown morse sign: " + morseElement); break;
    				}
    				
    				if(playNow != null)
    				{
    					ok = playNow.play(streamIndex);
    					if(ok)
    						waitUntil(playNow, 7L);
    				} else {
    					if(delayMS != 0) waitFor(delayMS);
    				}
    				
    				if(timeToLeave)
    					break;
    			}
    			
    			dotPlayer.release();
    			dashPlayer.release();
    			
    			if(ok)
    				result = -1;
	    	}
    	}   
    	return result;
    }

    private static boolean pickTrack()
    {
    	boolean result = false;
    	
    	if(counter < pendingTasks.size())
    	{
    		// decide next track, random or not
    		if(running)
    		{
    			Random random = new Random();
    				    				
				int newCount = activeCount;

				if(pendingTasks.size() > 1) 
				{
					// pick a random track which isn't the current one
					while(newCount == activeCount)
					{	
						newCount = random.nextInt(pendingTasks.size());	    						
					}

					activeCount = newCount;
				} else
					activeCount = 0;
				
			}else {
				// straight
        		activeCount = (activeCount + 1) % pendingTasks.size();
			}	
			
			counter++;
    				    			
			Logger.logInfo("E", "picktrack: track no " + counter + " index: " + activeCount + " name " + ((File)pendingTasks.get(activeCount)).getName() + " count now: " + counter);
			
			result = true;
    	}
    	
    	return result;
    }

    private int launchActivity(String procName, TaskAction ta, Bundle localVars)
    {
    	String data = evalArg(ta, 1, localVars);
    	final int actionCode = ta.getCode();
    	int result = -1;
    	Intent intent = new Intent(Intent.ACTION_MAIN);
    	ComponentName cn;
	    	    	
    	if(actionCode == 20) {
			AppArg a = ta.getPackageArg(0);
			
    		try {
    			cn = new ComponentName(a.getPackageName(), a.getClassName());
    		} catch(Exception e) {
    			reportPrefsError(7, "aa", e);
    			cn = null;
    		}
    						
    		try {
    			if(!TextUtils.isEmpty(data))
    				intent.setData(Uri.parse(data));
    		} catch(Exception e) {
    			reportPrefsError(8, "sa1: " + data, e);
    		}
    	} else
    		cn = MonitorService.getLastComponentName();
    	
    	if(cn != null) {
    		intent.setComponent(cn);

    		boolean ok;
    		if(actionCode == 22)
    			ok = startIntent(intent, true);
    		else
    			ok = startIntentWithFlags(intent, ta.getNumberArg(2).getValue());
				
    		if(!ok) {
    			reportError(1257, new Object[] {procName, cn.getClassName()});
    			result = -3;
    		}
    	} else
    		result = -3;
		
    	return result;
    }
    
    private void abandonSpeechFocus()
    {
    	synchronized(focusLock) {
	        if(focusListener != null) {
	        	// we got focus, so release it
	        	Logger.logInfo("E", "abandon speech audio focus");  
	
	        	try {
		        	((AudioManager)ServiceLocator.getService(this, Context.AUDIO_SERVICE, "E", "asaf")).abandonAudioFocus(focusListener);
	        	} catch(Exception e) {
	        		Logger.logInfo("E", "exception: " + e.getMessage());
	        	}
	        	focusListener = null;
	        }
    	}
    }

    private int playMidi(String procName, TaskAction ta, Bundle localVars)
    {
    	int result;
    	
    	UsbManager usbManager = USBHandler.getUsbManager(this);
    	
    	final int noteLengthMS = evalIntArg(ta, 2, true, false, localVars);
    	
    	if(noteLengthMS == Integer.MAX_VALUE)
    	{
    		result = -3;
    	} else {

        	if(usbManager == null) 
            {
            	Logger.logWarn("E", "no USB manager");
                result = -3;
            } else {

               	UsbDevice usbDevice = USBHandler.findDeviceWithClass(usbManager, 1, 3);
                if(usbDevice == null)
                {
                    Logger.logWarn("E", procName + ": no midi device");
                    result = -3;
                } else {
                    final MidiOutput midiOutput = MIDIHandler.getOutput(usbManager, usbDevice);
                    if(midiOutput == null)
                    {
                        Logger.logWarn("E", procName + ": no midi output device");            	
                        result = -3;
                    } else {

                    	int channel;
                    	channel = getIntParam(ta, 1);

                    	final String score = evalArg(ta, 3, localVars);
                    	
                        playScore(midiOutput, 0, NoteTable.values()[channel], score, noteLengthMS);
                        
                        waitFor((long)noteLengthMS);
                        
                        midiOutput.close();
                        result = -1;
                    }
                }
            }	    		
    	}
    	
    	return result;
    }

    private SSLSocketFactory trustAllHosts()
    {
 		final String logCategory = "E";
		final String sslProtocol = "TLS";

		SSLSocketFactory	theRealSSLSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();

		TrustManager[] trustAllCerts = new TrustManager[] {
				new TrustAllManager(this)
		};

		// Install the trust manager as the default
		try {
			SSLContext sc = SSLContext.getInstance(sslProtocol);
			sc.init(null, trustAllCerts, new SecureRandom());
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			Logger.logErrorThrowable(logCategory, "trustAllHosts", e);
			theRealSSLSocketFactory = null;
		}
		
		// previous default, for restoring later
		return theRealSSLSocketFactory;
    }
    
    public final int getTaskState(int taskId) {
        Task thisTask;
        
        synchronized(tasks) {
        	Iterator ti = tasks.iterator();
	        while(ti.hasNext()) {
	        	thisTask = (Task)ti.next();
	            if(thisTask.getResultCode() == taskId) {
	                return thisTask.getFlags();
	            }
	        }
        }
        return 0;
    }

    public final File resolveFile(String path, String procName, boolean startup, boolean mustExist, boolean file, boolean dir)
	{
    	File tf = FileUtil.getStorageDir(); 
    	if(tf == null) {
    		logResource(startup, 1072, new Object[] {procName});
    		tf = null;
    	}
    	else if(path.length() == 0) {
    		logResource(startup, 92, new Object[] {procName});
    		tf = null;
    	} 
		else
		{
			if(path.startsWith(File.separator))
				tf = new File(path);
    		else
    			tf = new File(tf, path);
    		
    		if(tf.exists()) 
        	{	        		
    			if((tf.isFile() && !file)) {
    				logResource(startup, 584, new Object[] {procName, tf});
    				tf = null;
    			}
				else if(tf.isDirectory() && !dir)
    			{
    				logResource(startup, 1471, new Object[] {procName, tf});
					tf = null;
    			}
        	} else {
        		if(mustExist)
				{
					logResource(startup, 216, new Object[] {procName, tf});
					tf = null;
        		}
			}        	
		}        	
		return tf;
	}

    public final String findAudioPath(File file, String tid, int res)
	{
		String filePath = FileUtil.queryColumn(getContentResolver(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
				MediaStore.Audio.Media.DATA, file.toString(), tid); 
		if(res != -1 && TextUtils.isEmpty(filePath)) {
			filePath = ResourceUtil.getString(this, res, new Object[0]);
		}
		return filePath;
	}

    public final String resolveStringArg(TaskAction ta, int index, Bundle localData)
    {
		return evaluateActionText(this, ta, index, localData);
    }

   	public final List getTaskIds(int group, boolean includeEnded)
   	{
   		List result = null;
   		synchronized(tasks)
   		{
			Iterator tit = tasks.iterator();
			while(tit.hasNext())
	        {
	            final Task scene = (Task)tit.next();
	        	if(!scene.isEnded() && (scene.getFlags() & 0x10) > 0) {
	        		if(result == null)
	        			result = new LinkedList();
		            result.add(scene.getResultCode());
	        	}
        	}        		
   		}
   		return result;
    }

   	public final void kickWorkThread()
   	{
        synchronized(timeToLeave)
        {
	        if(timeToLeave)
	            Logger.logInfo("E", "kick workthread: ignoring, time to leave");	
	        else {
	            if(workThread == null)  
	    			Logger.logInfo("E", "kick workthread: ignoring, null");
	            else {
	                synchronized(this) {
	    				Thread.State state = FileUtil.getThreadState(workThread);
	    				            		
	    				if(state != null && !state.equals(Thread.State.TIMED_WAITING))
	    					Logger.logInfo("E", "kick workthread: ignoring, thread state not null or timed wait");
	    				else
		                	workThread.interrupt();
	                }
	            }
	        }
        }
    }
	
    public final void finishGroup(int target, boolean end, boolean kick)
    {
    	Task task;
        boolean taskFinished = false;
        
        synchronized(tasks) {
	        Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	task = (Task)tit.next();
	        	final int p = task.getResultIndex();
	            if(p == target) {
	                Logger.logInfo("E", "task " + task.getResultCode() + ": in group " + target + ", finish");
	                task.setEnded(end);
	                taskFinished = true;
	            }
            }
        }
        
        if(kick && taskFinished)
            kickWorkThread();
    }

   	public final void onSpeechCompleted(String action, String message, boolean error)
   	{
   		File tempFile = null;
   		Logger.logInfo("E", "onUtteranceCompleted: " + action + " id: " + (String) null + " err: " + error);
   		synchronized(focusLock) {
			
			if(tts != null) {
				Logger.logInfo("E", "TTS shutdown");
				VariableStore.clearBuiltinVar(this, 75);

				// keep the speech file out of the way during shutdown
				if(speechFile != null) {
					tempFile = new File(speechFile.toString() + ".save");
					speechFile.renameTo(tempFile);
				}
				
				if(Settings.isSaveMemory(this))
					tts.shutdown();
				tts = null;
				
				if(tempFile != null) {
					tempFile.renameTo(speechFile);
				}
			}
			speechFile = null;
			
			abandonSpeechFocus();
		}

   		if(error) {
	   		Task curTask = (Task)groupTasks.get("Speech Group");
			if(curTask != null && curTask.getCurrentAction().isReportErrors()) {
				curTask.setEnded(true);
			}
   		}
   		       
		dropWaitTask("Speech Group");
    }

   	public final void removeListener(ExecutionListener l)
   	{
		synchronized(listeners) {
			for(int i=0; i<listeners.size(); i++) {
                if(listeners.get(i) == l) {
                    listeners.remove(i);
                    // only one instance
                    break;
                }
            }
		}
    }

   	public final boolean waitFor(long ms) {
        boolean result = true;
        try {
            boolean longWait = (ms >= 100);
            
            synchronized(this) {
            	if(ms > 0) {
		            if(longWait)
		    			Logger.logInfo("E", "wait for " + ms + "ms");
		            wait(ms);
		            if(longWait)
		    			Logger.logInfo("E", "wait finished");
            	}
            }
        } catch(InterruptedException e) {
			Logger.logInfo("E", "wait int");
            if(timeToLeave)
                result = false;
        } catch (Exception e) {
			Logger.logInfo("E", "wait e");
            if(timeToLeave)
                result = false;
        }                
        return result;      
    }

   	public final ActionStatus[] getTaskResults(int taskId, int externalKind) {
        ActionStatus[] result = null;
        
        synchronized(tasks) {
        	Task thisTask;

        	Iterator ti = tasks.iterator();
	        while(ti.hasNext()) {
	        	thisTask = (Task)ti.next();
	            if(thisTask.getResultCode() == taskId) {
	                result = thisTask.getActionStatuses(externalKind);
	                break;
	            }
	        }
        }        
        return result;
    }

   	public final int getTaskKind(int taskId) {
    	int result = -1;
        
        synchronized(tasks) {

        	Task task;
        			
	        Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	task = (Task)tit.next();
	            if(task.getResultCode() == taskId) {
	                result = task.getCurrentIndex();
	                break;
	            }
	        }
        }
        
        return result;
    }

    public final void cancelTask(int taskID, boolean wantResults)
    {
    	synchronized(tasks) {
    		Iterator ti = tasks.iterator();
    		while(ti.hasNext()) {
    			final Task task = (Task)ti.next();

    			if(task.getResultCode() == taskID) {
    				task.setDeferred(true) ;
    			}
    		}
    	}
    }

    public final void addListener(ExecutionListener listener) {
        synchronized(listeners) {
            listeners.add(listener);
        }
    }   

    public final int getTaskSlot(int taskID) {
    	int result = -1;
        
        synchronized(tasks) {
        	Task tt;
        	Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	tt = (Task)tit.next();
	            if(tt.getResultCode() == taskID) {
	                result = tt.getTaskId();
	                break;
	            }
	        }
        }
        return result;
    }

    public final void pauseTask(int taskID, boolean wantResults) {
        synchronized(tasks) {
        	Iterator ti = tasks.iterator();
            while(ti.hasNext()) {
            	final Task task2 = (Task)ti.next();

                if(task2.getResultCode() == taskID) {
                    task2.setRunning(false) ;
                }
            }
        }
    }

    public final int getTaskGroup(int taskId)
    {
    	int result = -1;
        
        synchronized(tasks) {
        	Task thisTask;

        	Iterator tit = tasks.iterator();
	        while(tit.hasNext()) {
	        	thisTask = (Task)tit.next();
	            if(thisTask.getResultCode() == taskId) {
	                result = thisTask.getResultIndex();
	                break;
	            }
	        }
        }
        
        return result;
    }    
    
    @Override public void onCreate() {
        super.onCreate();

        Logger.logInfo("E", "oncreate");        
        prefs = FileUtil.getPrefs(this);

        RunLog.record(this, prefs, RunLogType.Start);
            
        RootCheck.check(this, "E.onCreate");
        if (BluetoothHelper.isAvailable()) {
        	BluetoothHelper.start();
        }        
        ServiceTracker.register("E");
        LanguageUtil.updateAndroidLanguage(getBaseContext());

        handler3 = new SoundHandler(this);
        handler2 = new BackgroundHandler(this);
        handler = new WakeHandler(this);
        uriHandler = new UriHandler(this);
        mainHandler = new MainHandler();
    }
    
    @Override public void onDestroy() { 
        Logger.logInfo("E", "ondestroy");

        RunLog.record(ExecuteService.this, 
        		FileUtil.getPrefs(this), 
        		RunLogType.Stop
        	);
    
        Shell.shutdown();
        
        if (BluetoothHelper.isAvailable()) {
        	BluetoothHelper.stop();
        }        
        
        joinWorkThread();
        
        synchronized(jsiInstances) {
        	Object[] keys = jsiInstances.keySet().toArray();
        	for(Object key : keys)
        		stopJsi(((Integer)key).intValue(), false);
        }
        
        listeners.clear();
    
        super.onDestroy();

        if(
        		Kid.isActive(this) &&
        		DataStore.loadActive(this).countProfiles() == 0 &&
        		BundleUtil.countAutoLocks() == 0 &&
        		VariableStore.count() == 0
        ) {
        	Logger.logInfo("E", "onDestroy: disable monitor, not needed");
        	MonitorService.setDisabled(this, true);
        }
        
        synchronized(falseFlag) {
        	if(falseFlag) {
		        Logger.logInfo("E", "not releasing wakelock, service start pending");
        	} else {
		        LockManager.release(this, "E");
        	}
        }
        
        Logger.logInfo("E", "destroyed");
    }

	@Override public void onError(MediaRecorder player, int error, int extra) {
		reportMessage(750, new Object[0]);
				
		synchronized (recorderLock) {
			if (recorder != null) {
				recorder.release();
				recorder = null;
			}
		}
	}
	
	@Override public void onLowMemory() { 
		super.onLowMemory();

		Logger.logWarn("E", "low memory reported");
		
		synchronized(musicLock) {
			if(tempFile != null)
			{
				clearCache();	
				System.gc();
				Logger.logWarn("E", "low mem, cleared music dir records");
			}
		}
	} 	
    	
    @Override public void onStart(Intent intent, int startId)
    {
    	handleStart(intent, startId);
    }    

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
    	handleStart(intent, startId);    	
    	return Service.START_REDELIVER_INTENT;
    }

}
