/*
 * Executes task actions from a background service: it launches proxy activities and waits on them,
 * starts intents, plays music files through one shared MediaPlayer, feeds files to the media
 * scanner, registers text-to-speech callbacks and plays a plain-text score on a MIDI output.
 * Static volatile fields and dedicated lock objects carry state between threads; for example,
 * startProxy raises the proxy-active flag and signalProxyExit later stores the proxy's result and
 * lowers it. Long-running loops sleep in short steps and check timeToLeave, so they end early once
 * the service is asked to stop. playScore first parses the whole score into per-channel beat
 * queues, then steps through them on a timer, turning notes on and off by deadline.
 */
package net.ixletro.android.tasker;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener
{
    /**
     * Written only by signalProxyExit under activeLock; volatile so that other threads read the
     * latest result without taking the lock.
     */
    static volatile ProxyState currentState;
    static volatile Bundle pendingExtras;

	private static Object stateLock = new Object();
	private static volatile Bitmap bitmap = null;
	private static volatile boolean busy = false;
	private static Object waitLock = new Object();
	private static Map cache = new HashMap();
	private static Object locationLock = new Object();
	private static LocationListener locationListener = null;
	private static LocationListener gpsListener = null;

    /**
     * Guards active2, the proxy-active flag, and is held while the proxy result fields are
     * written.
     */
    static Object activeLock = new Object();
    private static volatile boolean active2 = false;

	SharedPreferences prefs;

	private static int activeCount;
	private static boolean paused;
	private static List pendingTasks;
	
	private long lastTime = -1;

	private Handler mainHandler;
	private Handler handler3;

	private AudioManager.OnAudioFocusChangeListener focusListener = null;
	private boolean audioFocusHeld = false;

	private boolean active3 = false;
		
	static volatile MediaPlayer mediaPlayer = null;
	static Object musicLock = new Object();
	static Object mediaPlayerLock = new Object();

	/**
	 * Searched by removeRunningTask, which skips entries whose task has already ended.
	 */
	List tasks = new ArrayList();
	
	/**
	 * Polled by every wait loop in this class (music player creation, media scanner connection and
	 * scan, score playback), which stop early once it is true.
	 */
	Boolean timeToLeave = false;

	public static void signalProxyExit(ProxyState state, Bundle activityExit)
	{
		// The result, the extras and the cleared flag are written under one lock, so a reader
		// holding activeLock never sees the flag cleared without the result; setProxyActive takes
		// the same monitor again, which Java allows because monitors are reentrant.
		synchronized (activeLock)
		{
			TaskerLog.logInfo("E", "signalProxyExit, result: " + state.toString());
			currentState = state;
			pendingExtras = activityExit;
			setProxyActive(false, "signalProxyExit");
		}
	}

	/**
	 * notes maps a MIDI note number to the time in milliseconds when it should stop. For example,
	 * with {60:1000, 64:1500} and now 1200, only note 60 is turned off and removed. Passing
	 * Long.MAX_VALUE as now stops every note. A null m still clears the map and logs, but sends
	 * nothing.
	 */
	private static void releaseExpiredNotes(MidiOutput m, int unitId, int channel, int velocity, long now, HashMap notes)
	{
		// Keys are copied to an array first because the loop removes entries; removing while
		// iterating the live key set would throw ConcurrentModificationException.
		Object[] nos = notes.keySet().toArray();
		for (Object noObj : nos)
		{
			int no = (Integer)noObj;
			long length = (Long)notes.get(no);
			if (length <= now)
			{
				notes.remove(no);
				TaskerLog.logInfo("E", "midi channel " + channel + " stop note " + no);
				if (m != null)
					m.noteOff(unitId, channel, no, velocity);
			}
		}
	}
	
	/**
	 * Index 0 of the parsed values goes to controller 0 (bank select MSB), index 1 to controller
	 * 32 (bank select LSB), and any later index becomes a program change. Entries of -1 are
	 * skipped, so a spec can leave part of the bank or program unchanged.
	 */
	private static void setMidiChannelVoice(MidiOutput m, int unitId, int channel, String voiceSpec)
	{
		// bank MSB, bank LSB, then program
		Integer[] vals = TextFormatter.parseVoice(voiceSpec);
		if (vals == null)
			return;

		for (int i=0; i<vals.length; i++)
		{
			int val = vals[i];
			if (val == -1)
				continue;
			
			if (i == 0)
			{
				TaskerLog.logInfo("E", "midi set channel " + channel + " msb to " + val);
				if (m != null)
					m.controlChange(unitId, channel, 0, val);
			}
			else if (i == 1)
			{
				TaskerLog.logInfo("E", "midi set channel " + channel + " lsb to " + val);
				if (m != null)
					m.controlChange(unitId, channel, 32, val);
			}
			else
			{
				TaskerLog.logInfo("E", "midi set channel " + channel + " program to " + val);
				if (m != null)
					m.programChange(unitId, channel, val);
			}
		}
	}
	
	private void logResource(boolean isError, int resId, Object... args)
	{
		// Looks up the resource text and hands it to logEvent as the format string.
		logEvent(isError, ResourceUtil.getString(this, resId, new Object[0]), args);
	}
	
	private static void setProxyActive(boolean onOff, String caller)
	{
		// Only the write is locked; the log line runs after the lock is released.
		synchronized (activeLock)
		{
			active2 = onOff;
		}
		TaskerLog.logInfo("E", "set proxy: " + onOff + " (" + caller + ")");
	}
	
	private void logEvent(boolean isError, String base, Object... args)
	{
		// A period is appended to the base text before the arguments are formatted in.
		String s = FileUtil.format(base + ".", args);
		// Errors are also posted as task text unless the tEnable preference is false; a missing
		// preference counts as true.
		if (isError && prefs.getBoolean("tEnable", true))
			postTaskText(ResourceUtil.getString(this, 1248, new Object[0]), s, 1);
		TaskerLog.logConditionalError("E", isError, s);
	}

	private void setMobileDataState(boolean onOff, boolean roaming, boolean showNotification)
	{
		// Sends a change request to an external app; the roaming argument becomes the MMS-state
		// extra and onOff the main target state, each as 1 or 0.
		Intent apndroidIntent = new Intent("com.google.code.apndroid.intent.action.CHANGE_REQUEST");
		apndroidIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_MMS_STATE", roaming ? 1 : 0);
		apndroidIntent.putExtra("com.google.code.apndroid.intent.extra.TARGET_STATE", onOff ? 1 : 0);
		apndroidIntent.putExtra("com.google.code.apndroid.intent.extra.SHOW_NOTIFICATION", showNotification);
	
		// A false result from starting the activity is taken to mean that the receiving app is not
		// installed, and only a warning is logged.
		if (!startIntentWithFlags(apndroidIntent, true))
			TaskerLog.logWarn("E", "Mobile Data: APNDroid not installed");
	}

	/**
	 * network acts on the network listener and off on the GPS listener. remove unregisters the
	 * listener and nulls the static field, so a repeat call finds nothing to remove; clear resets
	 * active3 on the network side and audioFocusHeld on the GPS side. All of this runs under
	 * locationLock.
	 */
	private void updateLocationListeners(boolean off, boolean network, boolean remove, boolean clear)
	{
		synchronized (locationLock)
		{
			LocationManager lm = (LocationManager)ServiceLocator.getSystemService(this, "location", "E", "sgf");
				
			if (network)
			{
				if (remove && locationListener != null)
				{
					TaskerLog.logInfo("E", "remove Net listener");
					lm.removeUpdates(locationListener);
					locationListener = null;
				}

				if (clear)
					active3 = false;
			}
			
			if (off)
			{
				if (remove && gpsListener != null)
				{
					TaskerLog.logInfo("E", "remove GPS listener");
					lm.removeUpdates(gpsListener);
					gpsListener = null;
				}

				if (clear)
					audioFocusHeld = false;
			}
		}
	}
	
	/**
	 * Refuses to start while a proxy is already active. Proxy ids 0, 1 and 3 map to activity
	 * classes; any other id fails. The action is packed to XML and passed as the aci extra, and
	 * the returned value reports whether the activity was started.
	 */
	private boolean startProxy(int proxyId, int proxyFlags, int maxWaitSecs, TaskAction action, Bundle activityEnterVars)
	{
		boolean ok = true;
		
		PackedData packedAci = action.toXmlNode(0);

		Intent intent = null;
		
		if (isActive())
		{
			TaskerLog.logError("E", "startProxy: already running.. ");
			ok = false;
		}
		else
		{
			Class proxyClass = null;
			switch (proxyId)
			{
				case 0:
					proxyClass = CameraProxy.class;
					break;
				case 1:
					proxyClass = ProxyTransparent.class;
					break;
				case 3:
					proxyClass = CameraProxyDiscrete.class;
					break;
				default:
					TaskerLog.logError("E", "startProxy: bad proxy type: " + proxyId);
					break;
			}
			
			String proxyName = proxyClass == null ? "unknown" : proxyClass.getSimpleName(); 
			
			if (proxyClass != null)
			{
				intent = new Intent(this, proxyClass);
				intent.putExtra("aci", packedAci.getPacked());
				intent.putExtra("flags", 0);
				intent.putExtra("pri", proxyFlags);

				if (activityEnterVars != null)
					intent.putExtra("lvars", activityEnterVars);

				FileUtil.prepareIntent(intent);
				
				// Integer.MAX_VALUE means wait with no time limit, a positive value waits up to
				// that many seconds, and zero or less does not wait and leaves the proxy-active
				// flag unset.
				if (maxWaitSecs == Integer.MAX_VALUE)
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, no time limit");
					dismissTask("Proxy Group");
					// The flag is raised before startActivity; raising it afterwards could
					// overwrite a false already written by a proxy that finished very quickly.
					setProxyActive(true, "startProxy");
				}
				else if (maxWaitSecs > 0)
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", wait, time limit " + maxWaitSecs + "s");
					addWaitType("Proxy Group", maxWaitSecs);
					setProxyActive(true, "startProxy");
				}
				else
				{
					TaskerLog.logInfo("E", "start proxy " + proxyName + ", no wait");
				}
					
				if (!FileUtil.startActivity(this, intent))
					ok = false;
			}
			else
				ok = false;
				
			// Runs for every failure, including an unknown proxy id where no wait was ever
			// registered, and undoes both the flag and the wait entry.
			if (!ok)
			{
				TaskerLog.logWarn("E", "proxy " + proxyName + ": failed to start");
				setProxyActive(false, "startProxy (failed)");
				dropWaitTask("Proxy Group");
			}
		}

		return ok;
	}
    
	private boolean runActionTask(int iconId, String pkg, String name, int action, int barFlags, int activityFlags, long cacheTime)
	{
		// The action code becomes two flags: the first is true for 0 and 1, the second for 0 and
		// 2; for example 2 gives false, true and 3 gives false, false.
		return BundleUtil.startAction(this, iconId, pkg, name, action < 2, action == 0 || action == 2,
				 barFlags, activityFlags, cacheTime);
	}
	
	private boolean startIntent(Intent intent)
	{
		return startIntentWithFlags(intent, true);
	}
	
	private boolean startIntentWithFlags(Intent intent, boolean canSkipScreenLock)
	{
		// FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a Service context
		// rather than from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_FROM_BACKGROUND);
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// When canSkipScreenLock is true the activity is also kept out of the recent-apps list;
		// startIntent always passes true.
		if (canSkipScreenLock)
			intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		return FileUtil.startActivity(this, intent);
	}
	
	/**
	 * Returns true if either listener type was registered. Each listener class is loaded by name
	 * under the app's package prefix, and handler3 is injected through its setHandler method so
	 * that callbacks arrive on that handler.
	 */
	private boolean setupTtsListeners(TextToSpeech tts)
	{
		boolean ok = false;
		
		// prefer the progress listener, fall back to the completion listener
		if (TtsCompat.supportsProgressListener())
		{
			TaskerLog.logInfo("E", "setup TTS progress listener");
			Class c = ReflectUtil.classForName(AppInfo.getPackagePrefix() + ".MyUtteranceProgressListener");
			try
			{
				Object mupl = c.newInstance();
				ReflectUtil.invoke(ReflectUtil.getMethod(c, "setHandler", new Class[] { Handler.class }), mupl, -1, handler3);
				TtsCompat.setProgressListener(tts, mupl);
				ok = true;
			}
			catch (Exception e)
			{
				TaskerLog.logErrorThrowable("E", "setProgressListener", e);
			}
		}

		// The completion listener is tried only when the progress listener is unsupported or
		// failed to register; any exception counts as a failure.
		if (!ok && TtsCompat.supportsCompletedListener())
		{
			TaskerLog.logInfo("E", "setup TTS completion listener");
			Class c = ReflectUtil.classForName(AppInfo.getPackagePrefix() + ".MyUtteranceCompletedListener");
			try
			{
				Object mucl = c.newInstance();
				ReflectUtil.invoke(ReflectUtil.getMethod(c, "setHandler", new Class[] { Handler.class }), mucl, -1, handler3);
				if (TtsCompat.setCompletedListener(tts, mucl) == TextToSpeech.SUCCESS)
					ok = true;
				else
					TaskerLog.logError("E", "failed to register for utterance completed");
			}
			catch (Exception e)
			{
				TaskerLog.logErrorThrowable("E", "setCompletedListener", e);
			}
		}

		return ok;
	}
	
    /**
     * The whole call runs under musicLock, and the music state is set to true even when the file
     * is missing. A new player is requested from mainHandler, then polled every 200 ms for up to
     * 10 s or until timeToLeave. An existing player is stopped and reused instead. Completion and
     * error listeners are attached only to a newly created player.
     */
    private boolean playMusicFile(File file, int startSec, boolean alarm, int mediaType)
    {
    	boolean ok = false;
		synchronized (musicLock)
		{
			VariableStore.setMusicState(this, true);
			
			if (!file.exists())
			{
				TaskerLog.logWarn("E", "musicplay: file doesn't exist: " + file.getName());
				stopMediaPlayer(this, true);
			}
			else
			{
				if (mediaPlayer == null)
				{
					// the player is created by the handler, poll until it exists
					TaskerLog.logInfo("E", "init mediaplayer creation");
					mainHandler.sendEmptyMessage(0);
					TaskerLog.logInfo("E", "wait for mediaplayer creation");
					// Taking musicLock again here is allowed because monitors are reentrant, so it
					// does not block this thread.
					synchronized (musicLock)
					{
						long startTime = System.currentTimeMillis();
						while (!timeToLeave && System.currentTimeMillis() - startTime < 10000)
						{
							synchronized (mediaPlayerLock)
							{
								if (mediaPlayer != null)
									break;
							}
							waitFor(200);
						}
						
						if (mediaPlayer != null)
						{
							mediaPlayer.setOnCompletionListener(new MusicCompletionListener(this));
							mediaPlayer.setOnErrorListener(new MusicErrorListener(this));
						}
					}
				}
				else
				{
					stopMediaPlayer(this, false);
				}
				
				if (mediaPlayer == null)
					TaskerLog.logWarn("E", "no media player");
				else
				{
					mediaPlayer.setLooping(alarm);
					mediaPlayer.setAudioStreamType(mediaType);
					
					try
					{
						mediaPlayer.setDataSource(file.toString());
						mediaPlayer.prepare();
						
						if (startSec > 0)
						{
							// For example, startSec 90 gives 90000 ms; if the track is only 60000
							// ms long, a message is reported and playback starts from the
							// beginning instead.
							int startMilliseconds = startSec * 1000;
							if (startMilliseconds > mediaPlayer.getDuration())
								reportMessage(78, new Object[0]);
							else
								mediaPlayer.seekTo(startMilliseconds);
						}
						
						mediaPlayer.start();
					}
					catch (IllegalStateException e)
					{
						TaskerLog.logWarn("E", "playmusic: illegal state: " + e.toString());
						// Each failure nulls the shared player, so the next call asks the handler
						// for a fresh one; the null check below then logs the failure and the
						// method returns false.
						mediaPlayer = null;
					}
					catch (IOException e)
					{
						TaskerLog.logWarn("E", "playmusic: IO exception: " + e.toString());
						mediaPlayer = null;
					}
					catch (IllegalArgumentException e)
					{
						TaskerLog.logWarn("E", "playmusic: bad argument: " + e.toString());
						mediaPlayer = null;
					}
				
					if (mediaPlayer == null)
						TaskerLog.logWarn("E", "playmusic: failed to init music player for " + file.toString());
					else
					{
						VariableStore.setMusicTrack(this, getFileTitle(file), true);

						if (paused)
							postTaskText(null, getFileTitle((File)pendingTasks.get(activeCount)), 1);
						TaskerLog.logInfo("E", "playmusic: started track: " + file.getName());
						ok = true;
					}
				}
			}
		}

    	return ok;
    }

    /**
     * Polls every 300 ms, for at most 12.5 s, until the scanner connects. The same startTime is
     * passed to the recursive scan, so time spent connecting counts against one shared 12.5 s
     * budget. Returns true whenever the connection succeeded, even if the scan stopped early.
     */
    private boolean scanMediaFile(File mediaFile, long timeLimit)
    {
    	boolean ok = false;
    	
	    if (mediaFile != null)
	    {
	        MediaScannerConnection msc = new MediaScannerConnection(this, null);  // null for no client
	        msc.connect();
	        TaskerLog.logInfo("E", "wait for media scanner connection...");
	        long startTime = System.currentTimeMillis();
	        while (!msc.isConnected() && (System.currentTimeMillis() - startTime) < 12500L && !timeToLeave)
				waitFor(300);
	        if (msc.isConnected())
	        {
	        	TaskerLog.logInfo("E", "connected, starting scan");

	        	if (!timeToLeave)
	        		scanFileRecursive(mediaFile, msc, startTime, 12500L);

	        	TaskerLog.logInfo("E", "scan finished, disconnect");
	        	msc.disconnect();
	        	ok = true;
	        }
	        else
	        	TaskerLog.logWarn("E", "failed to connect to media scanner service");
	    }
	    	
    	return ok;
    }
    
    private boolean scanFileRecursive(File f, MediaScannerConnection msc, long startTime, long timeLimit)
    {
    	boolean ok = true;
    	
    	if (timeToLeave)
    	{
    		ok = false;
        	TaskerLog.logInfo("E", "scanFileAux: interrupted");
    	}
    	else if (System.currentTimeMillis() - timeLimit < startTime)
    	{
    		if (f.isDirectory())
    		{
				File[] ftf = f.listFiles();
				if (!FileUtil.isEmpty(ftf))
				{
					for (File file : ftf)
		    		{
						// Depth-first; the first child that fails stops its remaining siblings,
						// and false propagates up to every enclosing directory.
						if (!scanFileRecursive(file, msc, startTime, timeLimit))
						{
							ok = false;
							break;
						}
		    		}
				}
    		}
    		else
    		{
    			msc.scanFile(f.toString(), null);
    		}
    	}
    	else
    	{
			TaskerLog.logWarn("E", "scanFile: timeout scanning " + f);
			ok = false;
    	}

    	return ok;
    }
    
    private static boolean matchesFileFilter(String name, boolean showHidden, boolean globbing, String filter)
    {
    	// The hidden-name test comes first, so a name such as ".x" is rejected while hidden files
    	// are off, whatever the filter says; the glob filter applies only when globbing is true.
    	boolean result = true;
    	if (!showHidden && name.startsWith("."))
    		result = false;
    	else if (globbing && !StringMatcher.globMatch(filter, name))
    		result = false;
    	return result;
    }

	/*
	 * Finds a running task matching the given one by id or name; removes it when execute is set.
	 */
    private boolean removeRunningTask(Task remove, boolean execute)
    {
		int removeId = remove.getTaskId();
		
		boolean removeHasName = remove.hasName();
		String removeName = null;
		if (removeHasName)
			removeName = remove.getName();
    	for (int i=0; i<tasks.size(); i++)
        {
        	Task tap = (Task)tasks.get(i);
			if (!tap.isEnded())
			{
				// A task matches on the same id, unless that id is a temporary one, or when both
				// tasks have names and the names are equal. Tasks that have ended are never
				// matched.
				if ((removeId == tap.getTaskId() && !DataStore.isTempId(removeId)) ||
					(removeHasName && tap.hasName() && tap.getName().equals(removeName)))
				{
					// With execute false this is only a lookup: true is still returned for the
					// first match, but nothing is removed, recorded or notified.
					if (execute)
					{
						tasks.remove(i);
						RunLog.record(this, prefs, RunLogEntry.ExitRep, tap);
						refreshEnabledGroups();
						updateStatus();
						notifyListeners(tap.getResultCode(), tap.getFlags());
					}
					return true;
				}
			}
        }
    	return false;
    }
	
	private static boolean isSlotActive(TaskAction action, int arg)
	{
		// True when the numbered argument of the action has a value set.
		return action.getNumberArg(arg).isSet();
	}

	/**
	 * Each line of a paragraph is one channel, by its line index, and each paragraph appends to
	 * those channels. Before a paragraph is added, every channel it touches is padded with empty
	 * beats up to the longest channel, so the channels in a paragraph start on the same beat. The
	 * method always returns true.
	 */
	private boolean playScore(MidiOutput m, int unitId, NoteTable nt, String score, int noteLengthMS)
	{	
		TaskerLog.logInfo("E", "got score\n" + score);
		int velDEFAULT = 100;
		
		ArrayList channels = new ArrayList();
		
		ArrayList channelNotes = new ArrayList(); 
		ArrayList channelVelocity = new ArrayList();
		ArrayList channelVoice = new ArrayList();
		ArrayList channelQuoting = new ArrayList();
		
		// Paragraphs are separated by a blank line, which may contain spaces or tabs.
		String[] paragraphs = score.split("\n+\\s*\n+");
		
		for (String paragraph : paragraphs)
		{
			paragraph = paragraph.trim();
			TaskerLog.logInfo("E", "process paragraph: " + paragraph);
		
			// find maximum channel size
			int maxChannelSize = 0;
			for (int i=0; i<channels.size(); i++)
			{
				ArrayList channel = (ArrayList)channels.get(i);
				if (channel.size() > maxChannelSize)
					maxChannelSize = channel.size();
			}
			
			String[] lines;
			if (paragraph.indexOf('\n') == -1)
				lines = new String[] { paragraph };
			else
				lines = paragraph.split("\n");
			
			for (int i=0; i<lines.length; i++)
			{
				// skip if quoting
				if (i < channelQuoting.size() && (Boolean)channelQuoting.get(i))
					continue;
				
				String line = lines[i].trim();
				if (line.length() > 0)
				{
					ArrayList channel;
					
					if (i < channels.size())
					{
						channel = (ArrayList)channels.get(i);
						while (channel.size() < maxChannelSize)
							channel.add(TextFormatter.EMPTY_BEAT);
					}
					else
					{
						// A new channel gets velocity 100 and voice 0.0.0, and that voice is sent
						// to the output straight away.
						channel = new ArrayList();
						
						while (channel.size() < maxChannelSize)
							channel.add(TextFormatter.EMPTY_BEAT);
						
						channelQuoting.add(false);
						
						channels.add(channel);
						channelNotes.add(new HashMap());
						channelVelocity.add(velDEFAULT);
						channelVoice.add("0.0.0");
						setMidiChannelVoice(m, 0, i, "0.0.0");
					}
					
					String[] beatSpecs = line.split("\\s+");
					
					for (String beatSpec : beatSpecs)
					{
						if (beatSpec.length() > 0)
						{
							boolean add = true;
							
							char c = beatSpec.charAt(0);

							int squotePos = beatSpec.indexOf('\'');
							int dquotePos = beatSpec.indexOf('\"');
							// Text before either kind of quote is kept as a beat and the rest of
							// the line is dropped; only a double quote also switches the channel
							// to quoting.
							if (dquotePos != -1)
							{
								// quote runs on for the rest of this channel
								channelQuoting.set(i, true);
								
								String note = beatSpec.substring(0, dquotePos);
								if (note.length() > 0)
									channel.add(note);
								
								break;  // stop processing this line
							}
							if (squotePos != -1)
							{
								String note = beatSpec.substring(0, squotePos);
								if (note.length() > 0)
									channel.add(note);
								
								break;  // stop processing this line
							}
							
							// "|" marks a bar and adds nothing. "-N" expands to N empty beats,
							// with N from 0 to 256, so "-3" adds three; a bad count adds nothing.
							// A lone "-" is kept as a beat and is played later as a rest.
							if (c == '|')
								add = false;
							else if (beatSpec.length() > 1 && c == '-')
							{
								add = false;
								Integer count = FileUtil.parseInt(beatSpec.substring(1));
								if (count == null || (count < 0) || count > 256)
									TaskerLog.logWarn("E", "bad rest format: " + beatSpec);
								else
								{
									for (int cnt=0; cnt<count; cnt++)
										channel.add(TextFormatter.EMPTY_BEAT);
								}
							}
							
							if (add && beatSpec.length() > 0)
								channel.add(beatSpec);
						}
					}
				}
			}
		}
		
		for (int i=0; i<channels.size(); i++)
		{
			TaskerLog.logInfo("E", "channel " + i + " beats: " + FileUtil.join((List)channels.get(i)));
		}

		// Shadows the field of the same name, so score timing is kept local to this call.
		long lastTime = 0;
		
		boolean finished = false;
		while (!finished && !timeToLeave)
		{
			long startTime = System.currentTimeMillis();
			int processCount = 0;
			// Beats advance only once noteLengthMS has passed since the last beat round; in other
			// rounds, notes are only released.
			boolean processBeats = (startTime - lastTime) >= noteLengthMS;
			for (int channel = 0; channel<channels.size(); channel++)
			{
				// stop any notes that have expired
				releaseExpiredNotes(m, 0, channel, (Integer)channelVelocity.get(channel), startTime, (HashMap)channelNotes.get(channel));
				
				if (!processBeats)
					continue;
				
				ArrayList channelBeats = (ArrayList)channels.get(channel);

				if (channelBeats.size() > 0)
				{					
					// Each beat round takes one beat from the front of each channel; a beat may
					// hold several notes separated by commas, such as C4,E4,G4.
					String beat = (String)channelBeats.remove(0);  // just pop off first
					
					TaskerLog.logInfo("E", "channel " + channel + " beat " + beat);
					if (beat.length() == 0)
						TaskerLog.logWarn("E", "ignoring empty beat spec");
					else
					{						
						if (beat.charAt(0) == '-')
							TaskerLog.logInfo("E", "rest");
						else
						{
							String[] noteStrings;
							if (beat.indexOf(',') == -1)
								noteStrings = new String[] { beat };
							else
								noteStrings = beat.split(Pattern.quote(","));
							
							for (String noteStr : noteStrings)
							{
								String remainder = noteStr;
								
								if (TextUtils.isEmpty(remainder))
									TaskerLog.logWarn("E", "ignoring empty note spec in " + beat);
								else if (remainder.charAt(0) == '@')
								{
									if (remainder.length() == 1)
										TaskerLog.logWarn("E", "ignoring empty voice in " + beat);
									else
									{
										channelVoice.set(channel, remainder.substring(1));
										setMidiChannelVoice(m, 0, channel, remainder.substring(1));
									}
								}
								else if (remainder.charAt(0) == '!')
								{
									int velocity = parseVelocity(remainder);
									if (velocity != -1)
									{
										channelVelocity.set(channel, velocity);
									}
								}								
								else
								{
									// One token may hold several notes in a row; every pass
									// consumes at least one character, so the loop always ends.
									while (remainder.length() > 0)
									{
										int velocityOverride = -1;
										
										String voiceOverride = null;

										// note letter, optional '#' or '_', then octave digits
										int noteLen = 1;
										
										if (remainder.length() > noteLen)
										{
											char accidental = remainder.charAt(1);
											if (accidental == '#' || accidental == '_')
												noteLen++;
											while (noteLen < remainder.length() && Character.isDigit(remainder.charAt(noteLen)))
												noteLen++;
										}
										TaskerLog.logInfo("E", "note length: " + noteLen + " rem: " + remainder);
										int note = TextFormatter.parseNote(remainder.substring(0, noteLen), nt);
										remainder = remainder.substring(noteLen);
										
										float lengthMult = 1;
										if (note != -1 && remainder.length() > 0)
										{
											char suffix = remainder.charAt(0);
											switch (suffix)
											{
												case '*':
												case '/':
												{
													int i;
													for (i=1; i<remainder.length(); i++)
													{
														if (!Character.isDigit(remainder.charAt(i)))
															break;
													}
													
													Integer mult = FileUtil.parseInt(remainder.substring(1, i));
													if (mult != null)
														lengthMult = (suffix == '/') ? (1f / (float)mult) : mult;
													remainder = remainder.substring(i);
													break;
												}
												case '@':
												{
													int i;
													for (i=1; i<remainder.length(); i++)
													{
														if (!Character.isDigit(remainder.charAt(i)) && remainder.charAt(i) != '.' )
															break;
													}
													// The voice override is sent only for this note and
													// is restored to the channel voice straight after
													// the note-on.
													voiceOverride = remainder.substring(1, i);
													remainder = remainder.substring(i);
													break;
												}
												case '!':
												{
													int i;
													for (i=1; i<remainder.length(); i++)
													{
														if (!Character.isDigit(remainder.charAt(i)))
															break;
													}
													Integer velocity = parseVelocity(remainder.substring(0, i));
													if (velocity != null)
														velocityOverride = velocity;
													remainder = remainder.substring(i);
												}
											}
										}
									
										if (note == -1)
											TaskerLog.logWarn("E", "bad note spec: " + remainder);
										else
										{
											if (voiceOverride != null && m != null)
												setMidiChannelVoice(m, 0, channel, voiceOverride);
											int velocity = velocityOverride != -1 ? velocityOverride : (Integer)channelVelocity.get(channel);
											TaskerLog.logInfo("E", "midi play channel " + channel + " note " + note + " vel " + velocity);
											if (m != null)
												m.noteOn(0, channel, note, velocity);
											((HashMap)channelNotes.get(channel)).put((Integer)note, (long)(lengthMult * noteLengthMS) + startTime);
											if (voiceOverride != null && m != null)
												setMidiChannelVoice(m, 0, channel, (String)channelVoice.get(channel));
										}
									}
								}
							}
						}
					}
					processCount++;
				}
				// Reached only in rounds that processed beats, so the next beat is timed from this
				// round's start.
				lastTime = startTime;
			}
			TaskerLog.logInfo("E", "roundEnd: processBeats: " + processBeats + " activeChannels: " + processCount + " notes#: " + countEntries(channelNotes));
			// Playback ends on a beat round in which no channel had a beat and no note is still
			// sounding.
			if (processBeats && processCount == 0 && countEntries(channelNotes) == 0)
				finished = true;
			else
			{
				// Otherwise it sleeps until the next note end or beat that earliestTime works out,
				// falling back to 20 ms when that is zero or already past.
				long waitTime = earliestTime(channelNotes, lastTime, noteLengthMS, startTime);
				if (waitTime <= 0)
					waitTime = 20;
				TaskerLog.logInfo("E", "--- wait " + waitTime);
				waitFor(waitTime);
			}
		}

		// When leaving early, every note still sounding is released, using the highest time value
		// and velocity 127.
		if (timeToLeave)
		{
			for (int channel = 0; channel<channels.size(); channel++)
			{
				// stop all notes still sounding
				releaseExpiredNotes(m, 0, channel, 127, Long.MAX_VALUE, (HashMap)channelNotes.get(channel));
			}
		}
		
		return true;
	}
}
