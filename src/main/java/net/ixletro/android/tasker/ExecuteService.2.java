/*
 * Runs individual task actions inside a service. Each private method takes arguments the caller
 * has already evaluated, does one kind of work and returns a status code. The work covers running
 * a test and storing its result, switching Wi‑Fi, running a shell command, correcting JPEG
 * orientation, storing a preference, slicing, converting or placing variable values, and showing a
 * scene. Some methods start at -1 and drop to -3 on each failure path; others start at -3 and rise
 * to -1 only once their inputs pass every check. Results reach variables through runTaskEvent or
 * VariableStore, always with the task's local variable Bundle, and the Wi‑Fi path reads the shared
 * timeToLeave flag before changing state.
 */
package net.ixletro.android.tasker;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import java.io.IOException;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Pattern;

public class ExecuteService extends MyService implements MediaRecorder.OnErrorListener {

	private static boolean running=false;

	private static Object lock = new Object();

	private static volatile Bitmap cachedBitmap = null;
	private static volatile boolean busy = false;

	private static Pattern pattern = null;
	
	SharedPreferences prefs;

	private TextToSpeech tts = null;
	
	/**
	 * Read by setWifiState just before each setWifiEnabled call; while it is true the radio is
	 * never switched on or off, though waits for an in-progress transition still happen.
	 */
	Boolean timeToLeave = false;
	
	/**
	 * Evaluates the first three action arguments up front, picks the test family by action code,
	 * and stores the outcome in the variable named by the third argument. A list result sets
	 * indexed variables, a single value sets the variable itself, and no value clears it and
	 * returns -3. When tr.flag is true nothing is stored and -1 is returned.
	 */
	private int runAction(String taskname, 
	                      int action,
	                      TaskAction ta,
			              Bundle taskVars) {
		
		int doneAction = -1;
		boolean reportErrors = ta.shouldReportErrors();
		int arg1int = getIntParam(ta, 0);
		String arg2Eval = evalArg(ta, 1, taskVars);
		String arg3Eval = evaluateActionText(this, ta, 2, taskVars);

        TestResult tr = null;

		switch (action) {

		case 341:
			tr = NetTests.evaluate(this, taskname, arg1int);
			break;

		case 342:
			tr = MusicTests.evaluate(this, taskname, arg1int, arg2Eval, reportErrors);
			break;

		case 343:
			tr = FileTests.evaluate(this, taskname, arg1int, arg2Eval, reportErrors);
			break;

		case 344: 
			tr = TimeDateTests.evaluate(this, taskname, arg1int, arg2Eval, taskVars, arg3Eval);
			break;						   
			
		case 345: 
			tr = StringTests.evaluate(arg1int, arg2Eval);
			break;	
			
		case 346:
			tr = TaskerTests.evaluate(this, arg1int, arg2Eval);
			break;
			
		case 347:
		    tr = ExpressionTests.evaluate(this, arg1int, arg2Eval, taskVars);
		    break;
			
		case 348:
			tr = ContactTests.evaluate(this, arg1int);
			break;	
			
		case 349:
			tr = UserTests.evaluate(this, arg1int);
			break;
		}  // switch

		if (!tr.flag) {
			if (tr.list != null) { // handling array returns
				
				// Old elements are removed first so a shorter result never leaves stale trailing
				// entries; for example, with name %res and list [a, b], %res1=a and %res2=b are
				// set and a previous %res3 is gone.
				VariableStore.removeVarsMatching(this, arg3Eval, taskVars);
				
				// Array positions are 1-based, so counting starts at 1 rather than 0.
				int count = 1;
				for (String element : (List<String>) tr.list)
					runTaskEvent(arg3Eval + String.valueOf(count++), element, taskVars, taskname);
			} else if (tr.value != null) {
				runTaskEvent(arg3Eval, tr.value, taskVars, taskname);
			} else {
				VariableStore.clearVariable(this, arg3Eval, false, false, false, taskVars);
				doneAction = -3;
			}
		}

		return doneAction;
	}
		
	/**
	 * Brings Wi‑Fi to the state that toggleState derives from the current state and stateop, but
	 * leaves it alone while the access point is enabling or enabled. Any in-progress transition is
	 * waited out before switching, so the radio ends in a settled state; only a null WifiManager
	 * or a failed enable gives -3.
	 */
	private int setWifiState(String taskname,
			                 int stateop,
			                 boolean considerTethering) {
		int doneAction = -1;
		
		WifiManager wm = (WifiManager)ServiceLocator.getSystemService(this, "wifi", "E", "doWifiStatus");
		if (wm == null) {
			TaskerLog.logError("E",ResourceUtil.getString(this, 975, new Object[0]));
			doneAction = -3;
		} else {
			// Settles twice, once before reading the AP state and again before reading the Wi‑Fi
			// state, so neither read catches a transition halfway through.
			waitForWifiSettle(taskname + ": preAP");

			// check if tethering is enabled.  if so, don't touch wifi state.
			TaskerLog.logInfo("E","check AP state");
			int apState;

			// Without tethering support or when tethering is ignored, apState 1 falls through the
			// enabling/enabled check below and the toggle always proceeds.
			if (considerTethering && WifiSupport.supportedByPlatform(this)) {
				apState = WifiControl.getApState(wm);
			} else {
				// treated as AP disabled
				apState = 1;
			}

			TaskerLog.logInfo("E","AP state: " + apState);
			// 2: AP enabling, 3: AP enabled
			if (apState != 2 && apState != 3) {

				waitForWifiSettle(taskname + ": postAP");
				
				int state = wm.getWifiState();
				TaskerLog.logInfo("E","current state: " + state);

				// An unknown state or a silent supplicant is only logged; curval is then false for
				// UNKNOWN, so a request to enable still tries to turn Wi‑Fi on.
				if (state == WifiManager.WIFI_STATE_UNKNOWN) {	
					TaskerLog.logInfo("E",taskname + ": current wifi state unknown, continue anyway");
				} else if (state == WifiManager.WIFI_STATE_ENABLED && !wm.pingSupplicant()) {
					TaskerLog.logInfo("E","action wifi: wifi supplicant not responding, continuing anyway"); 
				}

				// ENABLING counts as on, so a request to enable while enabling just waits for
				// ENABLED instead of calling setWifiEnabled again.
				boolean curval = state == WifiManager.WIFI_STATE_ENABLED || state == WifiManager.WIFI_STATE_ENABLING;
				TaskerLog.logInfo("E","curval: " + state);

				boolean newval = toggleState(curval, stateop);
				TaskerLog.logInfo("E",taskname + ": cur: " + curval + " new: " + newval);

				// toggle wifi if necessary, always ensuring that we wind up in a stable state
				if (curval == newval) {
					if (newval)
						MonitorService.refreshState("E/doWifiStatus2");
				} else {
					if (newval) {
						if (state == WifiManager.WIFI_STATE_ENABLING) {
							waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
						} else {
							// A radio that is still disabling is waited out first, so the enable
							// call below is not made while a disable is in progress.
							if (state == WifiManager.WIFI_STATE_DISABLING) { 
								waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);						
							}

							if (timeToLeave) {
							    TaskerLog.logInfo("E",taskname + ": skipping, time to leave");
							} else {
								TaskerLog.logInfo("E",taskname + ": setWifiEnabled()");

								if (wm.setWifiEnabled(true)) {
									waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
								} else {
									doneAction = -3;
									TaskerLog.logWarn("E",taskname + ": enable failed");
								}
							}

						}
						MonitorService.refreshState("E/doWifiStatus1");
					} else {
						if (state == WifiManager.WIFI_STATE_DISABLING)
							waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
						else {
							// Mirrors the enable branch: a radio that is still enabling must
							// finish before it is disabled. A failed disable is only logged and
							// does not change the return code.
							if (state == WifiManager.WIFI_STATE_ENABLING) {
								waitForWifiState(wm, WifiManager.WIFI_STATE_ENABLED, false);
							}

							if (timeToLeave) {
							    TaskerLog.logInfo("E", taskname + ": skipping, time to leave");
							} else {
								if (wm.setWifiEnabled(false)) {
									waitForWifiState(wm, WifiManager.WIFI_STATE_DISABLED, false);
								} else
									TaskerLog.logWarn("E", "wifi disable failed");
							}
						}
					}
				}  
			} else
			    TaskerLog.logInfo("E", "skipping wifi enable, wifi tether enabl(ed|ing)");
		}
		return doneAction;
	}
	
	/**
	 * Clears the named output variables, checks the timeout and root access, then hands the
	 * command to Shell.run, passing taskname as the single command string. A null variable name,
	 * an Integer.MAX_VALUE timeout or missing root gives -3; otherwise -1 is returned without
	 * waiting for the shell result.
	 */
	private int runShell(String taskname,
			             int secsTimeout,
			             boolean root, 
			             String codevals,
						 String stdoutVar,
						 String stderrVar,
			             int stdoutFormat, 
			             boolean wantStdErr,
						 Bundle vars) {
		int doneAction = -1;
		
		if (codevals == null || stdoutVar == null || stderrVar == null) {
			doneAction = -3;
			TaskerLog.logWarn("E", "runShell: variable name error");
		} else {
			boolean wantResult = wantStdErr || codevals.length() > 0;
			boolean wantCode = stdoutVar.length() > 0;
			
			// Clearing before the run means a failed or timed-out command never leaves a previous
			// run's value behind.
			if (codevals.length() > 0)
				VariableStore.clearVariable(this, codevals, false, false, true, vars);
			if (wantCode)
				VariableStore.clearVariable(this, stdoutVar, false, false, true, vars);
				
			if (secsTimeout == Integer.MAX_VALUE)
				doneAction = -3;
			else {			
				if (root && !RootCheck.hasRoot(this)) {
					doneAction = -3;
					TaskerLog.logWarn("E", "shell: no root");
				} else {
					// Seconds are multiplied by 1000 in long arithmetic to avoid int overflow,
					// then cast to int for Shell.run; a timeout of 0 becomes -1 and is passed
					// through unchanged.
					long timeoutTenths = secsTimeout * 1000L;
					// no timeout
					if (secsTimeout == 0)
						timeoutTenths = -1;
					Shell.run(this, stdoutFormat, root, (int)timeoutTenths, wantResult, wantCode, new String[]{taskname});
					dismissTask(ActionSpecs.shellName(stdoutFormat));
				}
			}
		}
		return doneAction;
	}
	
	// if a jpg file has a non-normal exif orientation, rotate or flip it accordingly
	private int applyExifOrientation(String taskname,
									 Uri uri,
									 Bundle vars) {
		// Only a path with a JPEG extension is examined; anything else returns -1 untouched.
		// Orientations other than the five handled, and an unreadable EXIF block, return -3.
		int doneAction = -1;
		String path = uri.getPath();
		TaskerLog.logInfo("E","check orientation for " + path);
		String suffix = FileUtil.getExtension(path,false);
		if (suffix.length() > 0) {
			if (BitmapUtils.isJpegSuffix(suffix)) {
				TaskerLog.logInfo("E","is jpg");

				ExifInterface exif=null;
				try {
					exif = new ExifInterface(path);
				} catch (IOException e) {
					TaskerLog.logException("E","applyExif", e);
					doneAction = -3;
				}
				
				if (exif != null) {
					int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 
												   ExifInterface.ORIENTATION_NORMAL);
					
					if (ori != ExifInterface.ORIENTATION_NORMAL) {
						TaskerLog.logInfo("E","has non-normal ori " + ori);
						int rotateBy = -1;
						int rotateDir=0;
						int flip = -1;

						if (ori == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
							flip = 1;
						} else if (ori == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
							flip = 0;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_90) {
							rotateBy = 1;
							rotateDir = 0;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_180) {
							rotateBy = 3;
							rotateDir = 0;
						} else if (ori == ExifInterface.ORIENTATION_ROTATE_270) {
							rotateBy = 1;
							rotateDir = 1;
						} else {
							TaskerLog.logInfo("E","unhandled exif orientation " + ori);
							doneAction = -3;
						}

						// Rotation is applied through a synthetic action 191 with the direction in
						// argument 0 and the amount in argument 1, and a flip through action 190
						// with the axis in argument 0. transformImage then gives the return code.
						if (rotateBy != -1) {
							TaskerLog.logInfo("E","rotate: " + rotateBy + " dir " + rotateDir);
							TaskAction rotateAction = 
									new TaskAction(191);
							rotateAction.setIntArg(0, rotateDir);
							rotateAction.setIntArg(1, rotateBy);
							doneAction = transformImage(taskname, rotateAction, vars);
						} else if (flip != -1) {
							TaskerLog.logInfo("E","flip: " + flip);
							TaskAction flipAction = 
									new TaskAction(190);
							flipAction.setIntArg(0, flip);
							doneAction = transformImage(taskname, flipAction, vars);
						}
					}
				}
			}
		}
		return doneAction;
	}
	
	/**
	 * The StreamCrypt state for the name is reset before storing; -3 is returned only when store
	 * reports failure.
	 */
	private int storePreference(String name,
			                    String value) {
		int doneAction = -1;

		StreamCrypt.reset(name);

		if (!StreamCrypt.store(name, value, prefs)) {
			doneAction = -3;
		}
		
		return doneAction;

	}
	
	/**
	 * Copies part of the value of variable from into var, or back into from when var is empty.
	 * Indexes are 1-based; for "abcdef", fromIndex 3 and length 4 give start 2 and end 6,
	 * producing "cdef". With length 5 the end becomes 7, which is clipped to 6 when shrinkIfNeeded
	 * is set and otherwise fails with -3.
	 */
	private int storeSubstring(String taskname,
			                   String from, 
						       int fromIndex, 
			                   int length,
			                   boolean shrinkIfNeeded,
			                   String var,
			                   Bundle taskVars) {

		int doneAction = -3;
		
		String curVal = VariableStore.getValueOrDefault(this, from, null, true /* vb */ , taskVars);

		if (from != null) {
			if (var == null) {
				TaskerLog.logWarn("E",taskname + ": store result var error");
			} else {
				if (curVal == null) {
					TaskerLog.logWarn("E",taskname + ": " + from + ": no value");
				} else {
					// Integer.MAX_VALUE in either number is treated as an unparsable argument
					// rather than as a real position.
					if (fromIndex == Integer.MAX_VALUE) {
						TaskerLog.logWarn("E",taskname + ": " + from + ": bad from index");
					} else if (length == Integer.MAX_VALUE) {
						TaskerLog.logWarn("E",taskname + ": " + from + ": bad part length");
					} else if (fromIndex > curVal.length()) {
						TaskerLog.logWarn("E",taskname + ": " + from + ": only " + curVal.length() + " chars, from index " + fromIndex);
					} else {
						// user indexes start at 1, string indexes at 0
						TaskerLog.logInfo("E","FROM: " + fromIndex + " LENGTH " + length);
						
						int startIndex = fromIndex - 1;
						int endIndex = startIndex + length;
						if (endIndex > curVal.length()) {
							if (shrinkIfNeeded) {
								endIndex = curVal.length();
								doneAction = -1;
							} else {
								TaskerLog.logWarn("E",taskname + ": " + from + ": only " + curVal.length() + 
										" chars, last request " + endIndex);
							}
						} else {
							doneAction = -1;
						}

						if (doneAction == -1) {
							if (var.length() == 0)
								var = from;
							
							runTaskEvent(var, curVal.substring(startIndex, endIndex), taskVars, taskname);
						}
					}
				}
			}
		}
		return doneAction;
	}
		
	/**
	 * Reads var's value, applies the numbered conversion and writes the result to newvar, or back
	 * to var when newvar is empty. It also appends the result to commandReturn when that is given.
	 * Any conversion that yields null, including an unknown code, returns -3 and logs a failure.
	 */
	private int convertVariable(String taskname, 
	                            String var, 
			                    int conversion, 
			                    String newvar, 
			                    StringBuilder commandReturn,
			                    Bundle taskVars) { 
		int doneAction = -1;
		
		String value = VariableStore.getValueOrDefault(this, var, null, true /* vb */, taskVars);

		if (var == null) {
			doneAction = -3;
		} else {
			String result = null;

			if (value == null) {
				doneAction = -3;
				logTaskEvent(true,
						taskname + ": " + var + ": no value", new Object[0]);
			} else {

				switch (conversion) {

				// bytes to kilobytes
				case 0: {
					Long seconds = FileUtil.parseLong(value);
					if (seconds != null) {
						// Integer division truncates, so 1500 gives 1.
						long bytes = seconds / 1024;
						result = String.valueOf(bytes);
					}
					break;
				}

				// bytes to megabytes
				case 1: {
					Double bytes = FileUtil.parseDouble(value);
					if (bytes != null) {
						final double factor = 1024*1024;
						double megs = bytes / factor;

						result = FileUtil.format("%f", new Object[] { new Double(megs) });
						// The locale's decimal separator is looked up because FileUtil.format
						// output uses it. For 1572864 bytes, megs is 1.5, "1.500000" becomes
						// "1.5"; for 20971520 bytes megs is 20, so the fraction is dropped and the
						// result is "20".
						int dp = result.indexOf(LanguageUtil.getDecimalSeparator());
						if (dp != -1) {
							if (megs > 10 || result.charAt(dp+1) == '0')
								result = result.substring(0, dp);
							else
								result = result.substring(0, dp+2);
						}
					}
					break;
				}

				// bytes to gigabytes
				case 2: {
					Double bytes2 = FileUtil.parseDouble(value);
					if (bytes2 != null) {
						final double factor = 1024*1024*1024;
						double gigs = bytes2 / factor;

						result = FileUtil.format("%f", new Object[] { new Double(gigs) });
						int dp = result.indexOf(LanguageUtil.getDecimalSeparator());
						if (dp != -1) {
							// Unlike the megabyte case there is no cut-off above 10, so 15.3
							// gigabytes still keeps its first decimal place.
							if (result.charAt(dp+1) == '0')
								result = result.substring(0, dp);
							else
								result = result.substring(0, dp+2);
						}
					}
					break;
				}

				// date to seconds
				case 3: {
					Calendar cal = Dates.parse(this,value);
					if (cal != null) {
						// Dividing by 1000 truncates, so sub-second parts of the parsed date are
						// discarded.
						long gmt = cal.getTimeInMillis()/1000;
						result = String.valueOf(gmt);
					}
					break;
				}

				// seconds to date and time
				case 4: {
					Long millis = FileUtil.parseLong(value);
					if (millis != null) {
						// The value is taken as seconds and multiplied by 1000 to get the
						// millisecond time that Dates.calendarFromMillis expects.
						long millis2 = millis*1000;
						Calendar calendar = Dates.calendarFromMillis(millis2);
						result = Dates.formatDate(this, calendar) + " " + Dates.formatTime(calendar);
					}
					break;
				}

				case 5:
				case 6: {
					Long millis2 = FileUtil.parseLong(value);
					if (millis2 != null) {
						long millis3 = millis2 * 1000;
						// Code 6 gives the long form with weekday and 12-hour time; code 5 gives
						// the short form with kk, which DateFormat renders as a 24-hour hour.
						result = DateFormat.format(conversion == 6 ? 
								"EEEE, MMMM dd, yyyy hh:mmaa" : "MMM dd, yyyy kk:mm", millis3).toString();
					}
					break;
				}

				// html to text
				case 7: {
					CharSequence cs = Html.fromHtml(value);
					result = cs.toString();
					break;
				}

				// celsius to fahrenheit
				case 8: {
					Double tempC = FileUtil.parseDouble(value);
					if (tempC != null)
						result = String.valueOf(tempC * 9.0/5.0 + 32.0);
					break;
				}

				// fahrenheit to celsius
				case 9: {
					Double tempF = FileUtil.parseDouble(value);
					if (tempF != null)
						result = String.valueOf((tempF - 32.0) * 5.0/9.0);
					break;
				}

				case 10:
					result = scaleNumber(value, 0.4);
					break;
					
				case 11:
					result = scaleNumber(value, 2.5);
					break;
					
				case 12:
					result = scaleNumber(value, 3.28083);
					break;
					
				case 13:
					result = scaleNumber(value, 0.3048);
					break;
					
				case 14:
					result = scaleNumber(value, 2.2046226218);
					break;

				case 15:
					result = scaleNumber(value, 0.45359237);
					break;

				case 16:
					result = scaleNumber(value, 0.621371192);
					break;

				case 17:
					result = scaleNumber(value, 1.60934);
					break;

				case 18:
					result = FileUtil.toBackSlashes(value);
					break;

				case 19:
					result = FileUtil.toForwardSlashes(value);
					break;

				// number base conversions
				case 20:
				case 21:
				case 22:
				case 23:
					try {
						// 20 reads binary and 22 reads hex, both giving decimal; 23 gives hex from
						// decimal, and the remaining code 21 gives binary from decimal. Bad digits
						// throw and end in a null result.
						if (conversion == 20)
							result = String.valueOf(Long.parseLong(value, 2));
						else if (conversion == 22)
							result = String.valueOf(Long.parseLong(value, 16));
						else if (conversion == 23)
							result = Long.toHexString(Long.parseLong(value, 10));
						else
							result = Long.toBinaryString(Long.parseLong(value, 10));
					} catch (Exception e) {
						TaskerLog.logException("E", taskname, e);
						result = null;
					}
					break;

				case 24:
					// getBytes and new String below use the platform default charset, so encode
					// and decode round-trip only on the same charset.
					result = Base64.encodeToString(value.getBytes(), Base64.DEFAULT);
					break;
					
				case 25: {
					byte[] decode = Base64.decode(value, Base64.DEFAULT);
					if (decode != null)
						result = new String(decode);
					break;
				}

				case 26:
					result = DigestUtil.md5Hex(value);
					break;
					
				case 27:
					result = DigestUtil.sha1Hex(value);
					break;

				case 28:
					result = value.toLowerCase();
					break;
					
				case 29:
					result = value.toUpperCase();
					break;
					
				case 30:
					result = FileUtil.escape(value);
					break;
					
				default:
					TaskerLog.logError("E", "bad conversion: " + conversion);
				}  // switch

				if (result == null) {
					doneAction = -3;
					logTaskEvent(true, taskname + ": " + var + ": failed", new Object[0]);
				} else {
					if (commandReturn != null)
						commandReturn.append(result);

					if (TextUtils.isEmpty(newvar))
						runTaskEvent(var, result, taskVars, taskname);
					else
						runTaskEvent(newvar, result, taskVars, taskname);
				}
			}
		}
		return doneAction;
	}

	// ----------------------------------------------------------------
	
	private int storeAtPositionChecked(String taskname, 
			                           String var, 
			                           int index, 
			                           String val, 
			                           boolean popMode,
			                           Bundle taskVars) {
		
		int doneAction = -3;
		
		if (index != Integer.MAX_VALUE && var != null) {
            if (index <= 0) {
                TaskerLog.logWarn("E", taskname + ": bad position: " + index);
            } else {
                doneAction = -1;
                VariableStore.insertArrayValue(this, var, index, val, popMode, taskVars);
            }
		}
		return doneAction;
	}
	/**
	 * Same position checks as storeAtPositionChecked, but it calls VariableStore.popArrayValue
	 * with val instead of inserting.
	 */
	private int storeAtPosition(String taskname, 
			                    String var, 
			                    int index, 
			                    String val, 
			                    Bundle taskVars) {
		
		int doneAction = -3;
		
		if (index != Integer.MAX_VALUE && var != null) {
            if (index <= 0) {
                TaskerLog.logWarn("E",taskname + ": bad position: " + index);
            } else {
                doneAction = -1;
				VariableStore.popArrayValue(this, var, index, val, taskVars);
            }
		}
		return doneAction;
	}

	/**
	 * Creates the named scene from its stored definition and then pushes the task's variables into
	 * it. This only happens when getScene finds it afterwards, and -1 requires only that creation
	 * succeeded.
	 */
	private int runScene(String taskname,
						 String sceneName,
						 Bundle taskVars) {

		int doneAction = -3;

		DataStore ds = DataStore.getInstance(this);

		if (!ds.hasScene(sceneName)) {
			TaskerLog.logWarn("E", taskname + ": unknown scene " + sceneName);
		} else {
			if (BundleUtil.createScene(
					getApplicationContext(),
					ds.getScene(sceneName))) {

				Scene scene = BundleUtil.getScene(sceneName);

				if (scene != null)
					scene.applyVariables(taskVars);

				doneAction = -1;
			} else {
				TaskerLog.logWarn("E", taskname + ": failed to create scene " + sceneName);
			}
		}

		return doneAction;
	}

}
