/*
 * Carries out single task actions for a long-running service: setting the shared image, archive
 * handling, text to speech, file reading, control flow and scene display. Each method reads its
 * arguments from the TaskAction by slot index and returns an int status. -1 is the normal path and
 * -3 follows a reported error or unusable input; -4, -5 and -6 or a target action index are
 * returned on the paths noted below. Speech setup shares the instance fields tts, exitCode and
 * timeToLeave, polling exitCode until initialisation reports. The for-loop position is kept in the
 * TaskAction, while the two static patterns are compiled once and then reused by every later loop
 * step.
 */
package net.ixletro.android.tasker;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.location.LocationListener;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {	

	static File tempFile = null;
	private static int activeCount = 0;

	private static Object lock = new Object();
	private static volatile Bitmap cachedBitmap = null;

	private static volatile boolean busy = false;

	private static LocationListener locationListener = null;

	// text to speech
	private TextToSpeech tts = null;
	/**
	 * Set to the current time whenever a speak or synthesize call is accepted.
	 */
	private long lastTime = -1;
	/**
	 * Cleared to null when speech fails to start.
	 */
	private File speechFile = null;
	private boolean audioFocusHeld = false;

	private boolean active3 = false;
	/**
	 * Treated as a list of Task objects by findMaxSceneIndex.
	 */
	List tasks = new ArrayList();
	/**
	 * Polled by speak2 while waiting for TTS initialisation, with -34234 as the not-yet-reported
	 * marker; volatile so the polling loop sees writes made on other threads.
	 */
	volatile int exitCode;

	/**
	 * When true, the speak2 init wait stops early and the speech is skipped.
	 */
	Boolean timeToLeave = false;
	volatile Set waitingKeys = new HashSet();

	/**
	 * Built lazily on the first doFor call; altPattern matches a plain, optionally negative
	 * integer literal.
	 */
	private static Pattern primaryPattern = null;
	private static Pattern altPattern = null;

	/**
	 * Argument 0 selects the mode: the literal STORED restores the stored image, an empty value
	 * clears it, and anything else is loaded from a resource URI or a file at the preferred size.
	 * Returns -3 only when a load yields no bitmap.
	 */
	private int loadImage(final String action, final TaskAction ta, final Bundle vars) {
		String file = evalArg(ta, 0, vars);
	
		if (file.equals("STORED")) {
			ImageStore.restoreStored(this);

		} else if (TextUtils.isEmpty(file)) { 
			ImageStore.clear(this);
		} else	{ 
		
			Bitmap bitmap = null;
			int prefMaxWidth = ImageStore.getPreferredWidth(this);
			int prefMaxHeight = ImageStore.getPreferredHeight(this);
	
			// Resource URIs go through IconSource, named by the URI's last path segment; load
			// exceptions are only logged, leaving bitmap null so the error report below runs.
			if (file.startsWith("android.resource://")) {
				//resource
				Uri uri = Uri.parse(file);
				String packageName = uri.getLastPathSegment();
	
				try {
	                IconSource is = new IconSource();
	                is.setName(packageName);
	                bitmap = is.loadBitmap(this, prefMaxWidth, prefMaxHeight, action);
                } catch (Exception e) {
                	TaskerLog.warn("E", action + ": " + e.getMessage());
                	
                }
				
			} else {
				//file
				File imageFile = getFile(file, action, true, true, false);
				if (imageFile != null) {
					// load at scale of preference
					bitmap = BitmapUtils.load(imageFile.toString(), prefMaxWidth, prefMaxHeight);
				}
			}
	
			if (bitmap == null) {
				reportMessage(728, new Object[] {action});
				return -3;
			} else	{ 
			
				// Slot 1 scales up when the image is smaller than preferred in either dimension,
				// slot 2 crops when it is larger in either. Scaling runs first, so cropping is
				// judged on the scaled size: with preferred 480x800 and a 300x900 image, scaling
				// applies because 300 < 480, and the crop test then uses the result.
				boolean scalePref = isSlotActive(ta, 1);
				boolean cropPref = isSlotActive(ta, 2);
		
				int imageWidth, imageHeight;
	
				if (scalePref) {
					imageWidth  = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
					TaskerLog.debug("E", action + ": scale: prefmin: " + prefMaxWidth + "x" + prefMaxHeight + " loaded: " + imageWidth + "x" + imageHeight);
					if (imageWidth  < prefMaxWidth || imageHeight < prefMaxHeight)
						bitmap = BitmapUtils.scaleUp(bitmap, prefMaxWidth,  prefMaxHeight);
				}
				if (cropPref) {
					imageWidth  = bitmap.getWidth();
					imageHeight = bitmap.getHeight();
					TaskerLog.debug("E", action + ": crop: prefmin: " + prefMaxWidth + "x" + prefMaxHeight + " loaded: " + imageWidth + "x" + imageHeight);
					if (imageWidth > prefMaxWidth  || imageHeight > prefMaxHeight)
						bitmap = BitmapUtils.crop(bitmap, prefMaxWidth,  prefMaxHeight);
				}
				
				ImageStore.setImage(this, bitmap);
				return -1;
			}
		}

		// The STORED and empty-value paths also end here.
		return -1;
    }

	/**
	 * Unzips into the archive's own parent directory. Bool arg 1 deletes the archive afterwards; a
	 * failed delete only reports a message and still returns -1.
	 */
	private int unzipFile(final String action, final TaskAction ta, final String target) {
		File toUnzip = getFile(target, action, false, true, false);

		if (toUnzip == null)
			return -3;

		// A target not ending in .zip is given that extension before the existence check.
		if (!toUnzip.toString().endsWith(".zip")) {
			toUnzip = FileUtil.withExtension(toUnzip, ".zip");
		}

		if (!toUnzip.exists()) {
			reportError(216, new Object[] {action, toUnzip.toString()});
			return -3;
		} else {
			if  (StringEncoder.unzip(toUnzip, toUnzip.getParentFile(), null)) {
				if (ta.getBoolArg(1).getValue() && !toUnzip.delete()) {
					reportMessage(67, new Object[] {toUnzip.toString()});
				}
			} else {
				reportError(360, new Object[] {toUnzip.getName()});
				return -3;
			}
		}
		return -1;
	}

	/**
	 * Zips a file or directory to a sibling archive carrying the .zip extension, with the
	 * compression level evaluated from slot 2.
	 */
	private int zipFile(final String action, final TaskAction ta, final String zipFileSpec, final Bundle bundle) {
		File dirOrFile = getFile(zipFileSpec, action, true, true, true);

		int compressLevel = runTask(ta, 2, true, true, bundle);

		// Integer.MAX_VALUE from runTask marks a level that could not be evaluated, and is treated
		// like a missing source.
		if (dirOrFile == null || compressLevel == Integer.MAX_VALUE)
			return -3;

		File archive = FileUtil.withExtension(dirOrFile, ".zip");

		if  (StringEncoder.zip(new File[] {dirOrFile}, archive, compressLevel))
		{
			// Bool arg 1 deletes the source after a successful zip; a failed delete reports a
			// message but keeps the -1 result.
			if (ta.getBoolArg(1).getValue() && !dirOrFile.delete()) {
				reportMessage(1598, new Object[] {dirOrFile.toString()});
			}
		} else {
			reportError(675, new Object[] {dirOrFile.toString()});
			return -3;
		}

		return -1;
	}

	/**
	 * Action code 559 speaks the text; any other code synthesizes it to the file named by string
	 * arg 2. Creates an engine, waits up to 20 s for initialisation, picks a locale and queues the
	 * utterance. Returns -5 when the caller should wait for completion and -1 when not waiting.
	 * When speech never starts, it returns -3 after releasing the engine and focus.
	 */
	private int speak2(final String action, final TaskAction ta, String toSpeak, final String tts_locale_spec, final float pitch, final float speed, final Bundle bundle) {

		String logPrefix = action + ": ";
		
		final boolean isSpeak = ta.getCode() == 559;
		// The wait flag sits in bool slot 7 for speaking and slot 5 for file output.
		final boolean waitForFinish = ta.getBoolArg(isSpeak
														  ? 7
														  : 5).getValue();

		onSpeechCompleted(logPrefix + ".speechStart", null, false);
		
		final int audioStream = ta.getIntArg(2).getValue();
		final boolean useAudioFocus = isSlotActive(ta, 5);
		boolean useNetwork = isSpeak && isSlotActive(ta, 6);

		// Network synthesis is turned off on API level 14.
		if (useNetwork && FileUtil.getApiLevel() == 14) {
			TaskerLog.warn("E", logPrefix + "can't use network synthesis on ICS");
			useNetwork = false;
		}

		// Text is cut to the engine's limit only when that limit is positive: with a 4000 limit, a
		// 4500-char text keeps its first 4000 chars.
		if  (TtsCompat.hasMaxLength()) { 
			final int maxLength = TtsCompat.getMaxLength();
			if (maxLength > 0) {
				if (toSpeak.length() > maxLength) {
					TaskerLog.warn("E", logPrefix + "speech exceeds engine max chars (" + maxLength + ") truncated");
					toSpeak = toSpeak.substring(0, maxLength);
				}
			}
		}
		// spec is either voice or engine:voice
		String voice = null, engine = null;
		// "eng:en-GB" gives engine "eng" and voice "en-GB". Any split not giving exactly two parts
		// falls back to the whole spec as voice on the default engine. Examples: "a:b:c" has three
		// parts, and "eng:" leaves one because split drops trailing empty strings.
		if (tts_locale_spec.contains(":")) {
			TaskerLog.debug("E", logPrefix + "spec: " + tts_locale_spec + " contains ,");
			String parts[] = tts_locale_spec.split(":");
			if (parts == null || parts.length != 2) {
				voice = tts_locale_spec;
				engine = "default";
				TaskerLog.warn("E", logPrefix + "bad split engine:voice format");
			} else {
				engine = parts[0];
				voice  = parts[1];
			}
		} else {
			voice = tts_locale_spec;
			engine = "default";
		}

		TaskerLog.debug("E", logPrefix + "locale data: " + voice + " engine: " + engine);
		TtsInitListener ttsListener = new TtsInitListener(this, logPrefix);

		TaskerLog.debug("E", logPrefix + "set status");
		// marker value until the init listener reports a status
		this.exitCode = -34234;

		boolean isDefault = false;
		if (engine != null && !engine.equals("default"))
			isDefault = false;
		else
			isDefault = true;

		if (isDefault)
			this.tts = new TextToSpeech(getApplicationContext(), ttsListener);
		else
			this.tts = new TextToSpeech(getApplicationContext(), ttsListener, engine);

		long startTime = System.currentTimeMillis();

		TaskerLog.debug("E", logPrefix + "start init loop");

		final long timeout = 20000;
		// Polls every 50 ms until the status leaves the marker, 20000 ms pass, or timeToLeave is
		// set, so at most about 400 polls.
		while (this.exitCode == -34234
			   && (System.currentTimeMillis() - startTime) < timeout
			   && !timeToLeave) {
			waitFor(50);
		}

		TaskerLog.debug("E", logPrefix + "oof: status; " + this.exitCode + " elapsed: " + (System.currentTimeMillis() - startTime));

		boolean speaking = false;

		if (timeToLeave) {
			TaskerLog.debug("E", logPrefix + "skipping speech, time to leave");
		} else {
			// A status still at the marker means initialisation timed out; any non-zero status is
			// an init failure; only 0 goes on to speak.
			if  (this.exitCode == -34234) {
				reportError(1349, new Object[0]);
			} else if (this.exitCode != 0) {
				reportError(1823, new Object[0]);
			} else {

				Locale locale = null;

				// "default" takes the engine's language, then the system configuration locale,
				// then a fixed fallback.
				if (voice.equals("default")) {
					// get from tts
					TaskerLog.debug("E", logPrefix + "acquire engine lang loop");
					locale = this.tts.getLanguage();
					if (locale == null) {
						TaskerLog.debug("E", logPrefix + "null locale from tts, use system config");
						// get system language as fallback
						Configuration config = getResources().getConfiguration();
						locale = config.locale;

						if (locale == null) {
							TaskerLog.debug("E", "tts: still no locale, use eng-usa");
							locale = new Locale("eng-usa");
						}
					}
				} else {
					// "en-GB" gives Locale("en", "GB"); with more hyphens only the first two parts
					// are used, so "zh-Hant-TW" gives ("zh", "Hant").
					if (voice.contains("-")) {
						String[] parts = voice.split("-");
						locale = new Locale(parts[0], parts[1]);
					} else {
						locale = new Locale(voice);
					}
				}

				TaskerLog.debug("E", logPrefix + "tts engine: " + engine + " voice data: " + voice + " loclang: " + locale.getLanguage());
				HashMap myHashAlarm = new HashMap();

				int validLocale = this.tts.isLanguageAvailable(locale);
				TaskerLog.debug("E", "tts: loc " + locale.toString() + " available: " + validLocale);
				// Only the three available statuses continue; any other status reports an error
				// naming the original spec.
				if (validLocale == TextToSpeech.LANG_AVAILABLE ||
					validLocale == TextToSpeech.LANG_COUNTRY_AVAILABLE ||
					validLocale == TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE
					) 
				{

					this.tts.setPitch(pitch);
					this.tts.setSpeechRate(speed);

					// Listeners are registered before the utterance is queued; if that fails,
					// speaking stays false and the engine is released below.
					if (!setupTtsListeners(tts)) {
						TaskerLog.error("E", logPrefix + "failed to register completion/progress listener");
						speaking = false;
					} else {

						int status = this.tts.setLanguage(locale);
						TaskerLog.debug("E", logPrefix + "set locale to " + locale.toString() + ", support status: " + status);

						// The text itself serves as the utterance id.
						myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, toSpeak);

						if (isSpeak) {
							myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_STREAM, String.valueOf(audioStream));
							if (useNetwork) {myHashAlarm.put(TextToSpeech.Engine.KEY_FEATURE_NETWORK_SYNTHESIS, String.valueOf(true));}

							if (useAudioFocus && !requestAudioFocus(audioStream)) {
								return -3;
							}


							// QUEUE_FLUSH drops anything already queued on this engine; a return
							// of 0 means the utterance was accepted.
							if (this.tts.speak(toSpeak, TextToSpeech.QUEUE_FLUSH, myHashAlarm) == 0) {
								TaskerLog.debug("E", logPrefix + "made succesful call to speak()");
								speaking = true;
								lastTime = System.currentTimeMillis();
							} else {
								reportError(1195, new Object[0]);
							}
						} else {

							//file

							String s_value = ta.getStringArg(2).getValue();
							// The output path is expanded with the task's variables before being
							// resolved to a file.
							String outFN = VariableStore.expand(this, s_value, bundle);
							File outFile = getFile(outFN, ta.getName(), false, true, false);
							if (outFile != null) {
								if (this.tts.synthesizeToFile(toSpeak, myHashAlarm, outFile.toString()) == 0) {
									speaking = true;
									lastTime = System.currentTimeMillis();
								} else {
									reportError(1195, new Object[0]);
								}
							}
						}
					}
				} else {
					reportError(1519, new Object[] {tts_locale_spec});}
			}			
		}

		// On success the spoken text is stored in a built-in variable. Without waiting, the speech
		// group is dismissed at once.
		if  (speaking) {
			VariableStore.setBuiltIn(this, 75, toSpeak);
			if (waitForFinish) {
				return -5;
			} else {
				dismissTask("Speech Group");
				return -1;
			}
		} else {
			// shutdown immediately
			TaskerLog.debug("E", logPrefix + "not started, shutdown");

			// The engine is shut down only when the settings call for it, but the reference is
			// dropped either way.
			if  (Settings.shouldShutdownTts(this)) 
				tts.shutdown();

			tts = null;
			this.speechFile = null;
			abandonSpeechFocus();
			return -3;
		}    	
	}

	/**
	 * Reads the text file named by arg 0. If string arg 1 is set, the evaluated variable name
	 * receives the contents; otherwise they are appended to output when it is given. Only an
	 * unresolvable file returns -3; unreadable contents are skipped and still return -1.
	 */
	private int readFileInto(final String action, final TaskAction ta, final StringBuilder output, final Bundle bundle) {
		String filePath = evalArg(ta, 0, bundle);
		File toRead = getFile(filePath, action, false, true, false);

		if (toRead == null)
			return -3;

		String contents = FileUtil.readText(toRead);
		if  (contents != null) {
			String variableName = ta.getStringArg(1).getValue();
			if  (variableName.length() > 0) {
				String varName = evaluateActionText(this, ta, 1, bundle);
				if (!TextUtils.isEmpty(varName))
				{
					VariableStore.set(this, varName, contents, true, bundle, action);
				}
			} else {
				if (output != null)
					output.append(contents);
			}
		}

		return -1;
	}

	/**
	 * Int param 0 picks the jump mode and the result is a target action index, or -3 when none is
	 * found. Mode 0 is a 1-based action number from slot 1, so 5 gives index 4, and 0 or an
	 * unevaluable value gives -1 and so -3. Mode 1 looks up the label in slot 2. Modes 2 to 4
	 * search backward or forward from the neighbouring action for action codes 39, 40 and 38.
	 */
	private int resolveJump(final String label, final TaskAction ta, final Task task, final int currentIndex, final Bundle bundle) {
		int jumpTo = -1;
		switch (getIntParam(ta, 0)) {
			case 0: {
				int n = runTask(ta, 1, true, false, bundle);
				if (n != Integer.MAX_VALUE)
					jumpTo = n - 1;
			}
			break;
		case 1: {
			String toLabel = getActionText(ta, 2, task);
			if  (TextUtils.isEmpty(toLabel))
			{
				TaskerLog.warn("E", label + ": empty label");
			}
			else
			{
				jumpTo = task.findLabel(this, toLabel, bundle);
			}
		}
		break;
	case 2:
		jumpTo = task.findActionBackward(currentIndex - 1, 39);
		break;
	case 3:
		// Adds 1 so the jump lands just after the matched action: a match at 7 gives 8.
		jumpTo = task.findActionForward(currentIndex + 1, 40) + 1;
		break;
	case 4:
		jumpTo = task.findActionForward(currentIndex + 1, 38);
		break;
	}
		if (jumpTo == -1)
			return -3;

		return jumpTo;
	}
	
	
	/**
	 * Joins base1, base2, ... in order until the first unset name. Example: arr1=a, arr2=b and
	 * arr3 unset with delimiter "," give "a,b"; an unset arr1 gives an empty string. Bool arg 2
	 * clears each variable as it is read, and the result is set under the base name.
	 */
	private int concatVariables(final String action, final TaskAction ta, final Task task, final Bundle bundle) {
		String baseName = evaluateActionText(this, ta, 0, bundle);

		if (baseName == null)
			return -3;

		boolean clearAfter = ta.getBoolArg(2).getValue();

		StringBuilder combined = new StringBuilder(1024);

		String delimiter = getActionText(ta, 1, task);

		int index = 0;

		// join baseName1, baseName2, ... until the first unset one
		while (true)
		{
			String name = baseName + Integer.toString(index + 1);
			if (!VariableStore.isSet(this, name, bundle))
			{
				break;
			}

			String value = VariableStore.get(this, name, bundle);
			if (combined.length() > 0)
				combined.append(delimiter);

			combined.append(value);

			if (clearAfter)
				VariableStore.clear(this, name, false, true, true, bundle);

			index++;
		}

		runTaskEventForAction(baseName, combined.toString(), task, action);
		return -1;
	}

	/**
	 * Looks up the task named by arg 0 in the current data and prepares a copy in ar.task for the
	 * caller to run. The copy takes the caller's adjusted priority plus the slot 1 value, and
	 * optional parameters from slots 2 and 3. Slot 4 holds an optional return-variable name, and
	 * bool arg 5 selects the -4 result instead of -1.
	 */
	private int prepareScene(final String action, final TaskAction ta, final Task task, final Bundle bundle, final ActionResult ar) {
		String sceneName = evalArg(ta, 0, bundle);

		DataStore data = DataStore.getCurrent(this);

		Task sceneTask = data == null ? null : data.getTask(sceneName);
		ar.name = sceneName;

		if (sceneTask == null)
		{
			reportError(1701, new Object[] {sceneName});
			return -3;
		}
		else
		{
			Task scene = sceneTask.copy(); // work on a copy, not on the stored task

			// The priority offset is evaluated against the task's local variables rather than the
			// passed bundle.
			int priority = runTask(ta, 1, true, false, task.getLocalVars());

			String resultName = ta.getStringArg(4).getValue().length() > 0 ? evaluateActionText(this, ta, 4, bundle) : null;

			boolean returnVar = ta.getStringArg(4).getValue().length() > 0;

			if ((returnVar && resultName == null) || priority == Integer.MAX_VALUE)
				return -3;

			int timeout = ta.getBoolArg(5).getValue() ? -4 : -1;

			scene.setPriority(MonitorService.adjustPriority(task.getPriority()) + priority);

			// Slots 2 and 3 map to parameter names 1 and 2; empty slots leave the parameter unset.
			for (int i = 2; i <= 3; i++)
				if (ta.getStringArg(i).getValue().length() > 0)
					scene.setParameter(Task.parameterName(i - 2 + 1), getActionText(ta, i, task));

			if (returnVar) {
				scene.setParameter("return", resultName);
			}

			ar.task = scene;
			return timeout;
		}
	}
	
	/**
	 * Maps the hide call's boolean onto -1 or -3.
	 */
	private int hideScene(String name, final SceneCallback cb) {
			return BundleUtil.hide(this, name, cb, "E#doHideScene") ? -1 : -3;
	}

	/**
	 * Shows a scene as an overlay or an activity. An existing instance whose overlay mode differs
	 * from the requested one is replaced by a fresh copy of the stored definition. A non-modal,
	 * waiting scene that is not dismiss-replaced returns -5; other non-modal scenes dismiss their
	 * group and return -1.
	 */
	private int showScene(String sceneName, ScreenMode showAs, int width, int height, final SceneCallback callback, boolean isFocusable, boolean isModal, boolean isWaiting, int priority, boolean isDismissReplaced, boolean isPassive, String name, final Bundle bundle)
	{
		if (width == Integer.MAX_VALUE || height == Integer.MAX_VALUE)
			return -3;

		// The passive store is used only for a passive request when passive data is loaded and the
		// loaded data has this scene; every other case uses the current store.
		DataStore data = isPassive && DataStore.isLoaded(DataKind.Passive) ? DataStore.getLoaded(this).hasScene(sceneName) ? DataStore.getPassive(this) : DataStore.getCurrent(this) : DataStore.getCurrent(this);

		if (!data.hasScene(sceneName)) {
			TaskerLog.warn("E", "doShowScene: " + sceneName + ": not defined in data");
			return -3;
		}

		Scene stored = data.getScene(sceneName);

		// Overlay support is checked on the stored definition here and again on the instance
		// actually used below.
		if (!stored.supportsOverlay() && stored.isOverlay()) {
			TaskerLog.error("E", "scene " + sceneName + " not suitable for overlay");
			return -3;
		}

		Scene scene;
		if (BundleUtil.exists(sceneName)) {
			// if the type of display has changed, hide and destroy the old one
			// and use a fresh copy from the data
			scene = BundleUtil.get(sceneName);
			if (scene.isCreated()) {
				if (Scene.isOverlayMode(showAs) != scene.isOverlay()) {
					TaskerLog.debug("E", "scene display type of " + sceneName + " changed, hide and destroy old");
					if (BundleUtil.isShowing(sceneName)) {
						BundleUtil.hide(this, sceneName, null, "E#doShowScene");
						// Activity scenes get a 200 ms pause after hiding, before destroy.
						if (scene.isActivity()) {
							waitFor(200);
						}
					}				
					BundleUtil.destroy(this, sceneName, false);
	
					scene = stored.copy();
				}
			}
		} else {
			scene = stored.copy();
		}

		if (scene.isOverlay() && !scene.supportsOverlay()) {
			reportError(1912, new Object[0]);
			return -3;
		}

		if (!BundleUtil.create(this, scene)) { // create if not existing
			TaskerLog.warn("E", "doShowScene: not existing and failed to create: " + sceneName);
			return -3;
		}

		//make sure not already visible
		if (scene.isVisible()) {
			TaskerLog.warn("E", "doShowScene: scene already visible: " + sceneName);
			return -3;
		}

		if  (isPassive)
		{
			scene.setPassive();
		}

		scene.setPriority(priority);

		// Names are taken from the bundle before the scene takes its variables. After pruning they
		// are recorded under a "task=" plus name key.
		List currentVarNames = VariableStore.getNames(bundle);

		scene.setVariables(bundle);

		VariableStore.prune(scene.getVariables(), 1);

		VariableStore.addNames("task=" + name, currentVarNames, scene.getVariables());

		ColorUtil.apply(this, isFocusable, scene);

		scene.markShown();

		if (Scene.isOverlayMode(showAs)) {
			BundleUtil.showOverlay(this, sceneName, showAs, width, height);
		} else {
			// Activity display first waits on the previous scene.
			waitForPreviousScene();

			BundleUtil.showActivity(this
					, 268435460
					, sceneName, showAs, width, height, callback, true);
		}

		boolean used = false;

		if (!isModal)
		{
			if (!isDismissReplaced && isWaiting) {
				used = true;
			}
			else {
				dismissTask(ActionSpecs.groupName(sceneName, isModal));
			}
		}

		if (!isWaiting) {
			scene.waitUntilShown(2000, 100);
		}
		
		return used ? -5 : -1;
	} //showScene;

	/**
	 * Each call yields one value: the item at the TaskAction's loop index, counted across all
	 * comma-separated parts of the spec. Returns -1 after setting the variable and -6 when the
	 * index runs past the last item, clearing the variable and resetting the loop. It returns -3
	 * when the spec has no parts.
	 */
	private int doFor(final String action, final TaskAction ta, final ActionContext actionContext, final Bundle taskVars) {
		String variableName = ta.getStringArg(0).getValue();
		String spec = ta.getStringArg(1).getValue();

		long currentIndex = ta.getLoopIndex();

		TaskerLog.debug("E", "dofor " + variableName + " loop, current index " + currentIndex);

		// Commas may be surrounded by whitespace: "1:3 , a" gives "1:3" and "a".
		String[] parts = spec.split("\\s*,\\s*");

		if (FileUtil.isEmpty(parts))  {
			TaskerLog.warn("E", action + "no loop values");
			VariableStore.clear(this, variableName, false, false, false, taskVars);
			ta.resetLoop();
			TaskerLog.debug("E", "dofor END, current index now " + currentIndex + " return status " + -3);
			return -3;
		}

		// range start:end[:step], each part a number or a variable
		if (this.primaryPattern == null)
		{
			this.altPattern = Pattern.compile("-?\\d+");

			this.primaryPattern = Pattern.compile(
						  "^"
						+ "(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)"
						+ ":"
						+ "(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?)"
						+ "(:(-?\\d+|%+[\\w&&[^_]][\\w0-9]+[\\w0-9&&[^_]](?:\\((#|#<|#>|<|>)\\))?))?"
						+ "$");
		}

		String newValue = null; 

		// count the values of all parts; the one at currentIndex becomes the new value
		int seenCount = 0;
		forLoop:
		for (String v: parts) {
			if (this.primaryPattern.matcher(v).matches()) {
				String elements[] = v.split(Pattern.quote(":"));

				int start = 0;
				int end = 0;
				int increment = 0;

				if (this.altPattern.matcher(elements[0]).matches())
					start = Integer.parseInt(elements[0]);
				else
					start = Integer.parseInt(VariableStore.resolve(this, elements[0], true, taskVars));

				if (this.altPattern.matcher(elements[1]).matches())
					end = Integer.parseInt(elements[1]);
				else
					end = Integer.parseInt(VariableStore.resolve(this, elements[1], true, taskVars));


				boolean positive = true;

				// An explicit step sets the direction by its sign, so "10:1:-3" yields 10, 7, 4,
				// 1. "1:10:-1" yields nothing because 1 >= 10 fails at once. Without a step the
				// direction follows start <= end, with step 1 or -1.
				if (elements.length > 2) {
					if (this.altPattern.matcher(elements[2]).matches())
						increment = Integer.parseInt(elements[2]);
					else
						increment =  Integer.parseInt(VariableStore.resolve(this, elements[2], true, taskVars));
					positive = increment >= 0;
				} else {
					positive = start <= end;
					increment = positive ? 1 : -1;
				}

				TaskerLog.debug("E", "range: " + start + " -> " + end + " jump " + increment + " positive= " + positive);
				// A zero step would never end, so the part contributes no values and is only
				// logged.
				if (increment == 0) {
					TaskerLog.warn("E", action + ": 0 increment specifier in " + v);
				} else {
					for (int x = start; positive ? x <= end : x >= end; x += increment, seenCount++) {
						if (seenCount == currentIndex) {
							newValue = Integer.toString(x);
							continue forLoop;
						}
					}
				}
			} else if (VariableStore.isVariableName(v)
					&& v.endsWith(")")) { 
				// array -- iterate over its elements
				List values = VariableStore.getArray(this, v, taskVars);

				TaskerLog.debug("E", "expand variable value: " + v + " elements: " + values.size());

				// Array parts contribute one item per element in order.
				for (Object value: values) {
					if (seenCount++ == currentIndex)
					{
						newValue = (String)value;
						continue forLoop;
					}
				}
			} else {
				// value or variable
				FunctionUtil.init(this);
				// Other parts are evaluated first. An array-like result contributes each item,
				// with null items read as empty, and any other result counts as one value. With no
				// result the part is counted once using its variable-expanded text.
				ReflectTarget t = FunctionUtil.evaluate(null, v, RefMode.Obj, actionContext, taskVars, null, null, action);
				if (t != null && t.value != null) {
					String[] contents = FunctionUtil.toStringArray(t.value);

					if (contents == null) {
						if (seenCount++ == currentIndex)
						{
							newValue = t.value.toString();
							continue forLoop;
						}
					} else {
						for (String item: contents) {
							if (seenCount++ == currentIndex)
							{
								newValue = item == null ? "" : item;
								continue forLoop;
							}
						}
					}
				} else {
					if (seenCount++ == currentIndex)
					{
						newValue = VariableStore.expand(this, v, taskVars);
						continue forLoop;
					}
				}
			}
		}

		int taskStatus;

		if (newValue == null)
		{
			TaskerLog.debug("E", "no value found, clear var and stop loop");
			VariableStore.clear(this, variableName, false, false, false, taskVars);
			ta.resetLoop();
			taskStatus = -6;
		}
		else
		{
			TaskerLog.debug("E", "new value: " + newValue);
			runTaskEvent(variableName, newValue, taskVars, action);
			taskStatus = -1;
		}

		TaskerLog.debug("E", "dofor END, current index now " + currentIndex + " return status " + taskStatus);
		return taskStatus;
	}
	
	
	/**
	 * Returns the highest priority among tasks in the list whose id is in the context's dependency
	 * set, or -1 when there are no dependencies or no match.
	 */
	private int findMaxSceneIndex(final Task context) {
		int maxIndex = -1;
		if (context.hasDependencies()) {
			Set layers = context.getDependencies();
			// find max
			for (Task t: (List<Task>) tasks) {
				if (layers.contains(t.getId())
						&& t.getPriority() > maxIndex) {
					maxIndex = t.getPriority();
				}
			}
		}
		return maxIndex;
	}

}
