/*
 * Runs when an exported child app is launched. It loads that app's stored project data, checks in
 * turn that the plugins, apps, companion package and speech engines the project uses are
 * installed, and shows one install dialog for the first missing item. When a dialog is shown,
 * onCreate returns early, and dismissing or cancelling the dialog finishes the activity. When all
 * checks pass, it enables and starts the monitor service and runs a one-action task that shows the
 * project's start scene. The static init, run once per process, seeds preferences and unpacks
 * bundled scripts for builds outside the host package prefix.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Kid extends Activity {

	/**
	 * Process-wide guard so init does its work once; it is set even when the build check fails, so
	 * later calls do nothing.
	 */
	private static boolean initDone = false;

	/**
	 * The three plugin arrays are index-aligned, seven entries each: condition code, package that
	 * must be installed, and message resource for the dialog.
	 */
	private static int[] pluginCodes = new int[] {
		446, 428, 427, 444, 445, 447, 426,
	};
	private static String[] pluginPackages = new String[] {			
		"com.mobitobi.android.gentlealarm", // 446
		"org.kaloersoftware.kaloerclock", 	// 428
		"com.smartmadsoft.openwatch",		// 427
		"net.artifix.pomodroido",			// 444
		"com.ventel.android.radardroid2",	// 445
		"com.gray101.redditnotify",			// 447
		"com.teslacoilsw.widgetlocker",		// 426
	};
	private static int[] pluginMessages = new int[] {
		R.string.en_gentlealarm,      // 446
		R.string.en_kaloer_clock,     // 428
		R.string.en_openwatch,        // 427	
		R.string.en_pomodroido,     // 444
		R.string.en_radardroid,     // 445
		R.string.en_redditnotify,   // 447
		R.string.en_widgetlocker,   // 426
	};

	/**
	 * The four feature arrays are index-aligned, sixteen entries each: action code, required
	 * package, label resource and optional install URL; the same package may appear under two
	 * codes.
	 */
	private static int[] featureCodes = new int[] {
		450, 112, 558, 371, 555, 568, 599, 911, 456, 395, 556, 643, 442, 553, 444, 458
	};
	private static String[] featurePackages = new String[] {			
		com.google.b.a.a.class.getPackage().getName(), // 450
		"com.googlecode.android_scripting",	// 112
		"org.damazio.notifier",				// 558
		"com.timsu.astrid",					// 371
		"mobi.beyondpod",					// 555
		"com.dailyroads.v",					// 568
		"com.lakeridge.DueToday",			// 599
		"com.mobitobi.android.gentlealarm",	// 911
		"com.latedroid.juicedefender",		// 456
		"com.latedroid.juicedefender",		// 395
		"com.grazerss",						// 556
		"ocs.android.pro",					// 643
		"com.lslk.sleepbot",				// 442	
		"com.zegoggles.smssync",			// 553
		"com.teslacoilsw.flashlight",		// 444
		"com.teslacoilsw.widgetlocker",		// 458
	};
	private static int[] featureLabels = new int[] {
		R.string.apndroid_label,           // 450
		R.string.sl4a_label,               // 112
		R.string.an_android_notifier,      // 558
		R.string.an_astrid,                // 371
		R.string.an_beyondpod,             // 555
		R.string.an_dailyroads,            // 568
		R.string.an_duetoday,              // 599
		R.string.an_gentlealarm,           // 911
		R.string.jd_label,                 // 456
		R.string.jd_label,                 // 395
		R.string.an_newsrob,               // 556
		R.string.an_officetalk,            // 643
		R.string.an_sleepbot,              // 442
		R.string.an_smsbackup,             // 553
		R.string.an_teslaled,              // 444
		R.string.an_widgetlocker,          // 458
	};
	/**
	 * A null URL makes showInstallDialog show an information-only message with no install action.
	 */
	private static String[] featureUrls = new String[] {
		"https://play.google.com/store/apps/details?id=com.codecarpet.apndroid.pro",
		"https://code.google.com/p/android-scripting/downloads/list",
		null, null, null, null, null, null, null, null, null, null, null, null, null, null
	};

	/**
	 * Tri-state cache: null until checkNotTaskerBuild has run, then the computed answer.
	 */
	private static Boolean notTaskerBuild = null;

	/**
	 * Reports false before checkNotTaskerBuild has filled the cache, so callers get a real answer
	 * only after that call has run.
	 */
	public static boolean isNotTaskerBuild() { return (null == notTaskerBuild ? false : notTaskerBuild); }

	/**
	 * Computes the answer on the first call and caches it; later calls ignore the context.
	 */
	public static boolean checkNotTaskerBuild(Context context) {
		if(null == notTaskerBuild)
			notTaskerBuild = !context.getPackageName().startsWith("net.ixletro.android.tasker");
		return notTaskerBuild;
	}

	/**
	 * Turns a path into dotted form before normalising; on a system whose separator is '/',
	 * "a/b/c" becomes "a.b.c".
	 */
	public static String pathToPackage(String path) {
		return Util.normalisePackageName(path.replace(File.separatorChar, '.'));
	}

    public static String fileToPackage(String fileName) {
    	return Util.normalisePackageName(fileName.replace(File.separatorChar, '.'));
    }

    /**
     * Returns a map keyed and valued by engine name, so duplicate engines across tasks collapse to
     * one entry for checkAppsInstalled.
     */
    private static HashMap collectEngines(DataStore data) {

		// find unique engines in speak commands, then check if installed
        HashMap engines = new HashMap();

		if (data.usesAction(559) || data.usesAction(699)) { // found speech actions
			List<Task> taskList = data.getTasks(0);
			for (Iterator ti = taskList.iterator(); ti.hasNext();) {
			        Task task = (Task) ti.next();
			        List<TaskAction> actions = task.getActions();
				        for (Iterator ai = actions.iterator(); ai.hasNext();) {
				                TaskAction act = (TaskAction) ai.next();
								int actCode = act.getCode();

								if (559 == actCode ||
									699 == actCode) {

									// Keeps only the text before the first colon, so "abc:en-US"
									// yields "abc"; a value with no colon is kept whole.
									String engine = act.getStringArg(1).getValue();
									int colonPos = engine.indexOf(':');
									if (colonPos != -1)
										engine = engine.substring(0, colonPos);
									// "default" names no installable package, so it is never
									// checked.
									if (!engine.equals("default"))
										engines.put(engine, engine); // overwrites
								}
						}
				}
		}
		return engines;
	}

	/**
	 * The early returns in onCreate skip finish(), so these listeners are what close the activity
	 * once the user leaves the dialog.
	 */
	private void setDismissHandlers(Dialog dialog) {
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener () {
                public void onDismiss(DialogInterface dialog) {
                    Kid.this.finish();
                }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener () {
                public void onCancel(DialogInterface dialog) {
                    Kid.this.finish();
                }
        });
    }

	/**
	 * With a URL, the dialog uses message 224 and offers No plus an OK that opens the URL. Without
	 * one, it uses message 1136 and has a bare OK.
	 */
	private void showInstallDialog(String appName, final String url) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

		boolean canInstall = (null != url);

        adb.setMessage(canInstall ?
				ResourceUtil.getString(this, 224, ResourceUtil.getString(this, 708).toLowerCase(), appName) :
				ResourceUtil.getString(this, 1136, ResourceUtil.getString(this, 708).toLowerCase(), appName));

		if (canInstall)
			adb.setNegativeButton(R.string.button_label_no, null);

		adb.setPositiveButton(R.string.button_label_ok,
							canInstall ? new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {
		                        	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		                     		startActivity(intent);
		                        }
		                   } : null);

        Dialog dialog = adb.create();
        setDismissHandlers(dialog);
        dialog.show();
	}

	/**
	 * Checks the map keys as package names and stops at the first missing one. It shows a single
	 * dialog for that package and returns false; it returns true on an empty map or when every key
	 * is installed.
	 */
	private boolean checkAppsInstalled(HashMap apps, String message) {
        PackageManager pm = getPackageManager();
        boolean ok = true;

        Iterator ei = apps.entrySet().iterator();
        while(ok && ei.hasNext()) {
			Map.Entry pairs = (Map.Entry) ei.next();
            String pack  = (String)pairs.getKey();
            if (!AppInfo.isInstalled(pm, pack)) {

				final String pf_url = pack;

        		AlertDialog.Builder adb = new AlertDialog.Builder(this);

				// The message and the OK action both depend on whether an app store is present on
				// the device.
				final boolean havePlay = Device.hasMarket(pm);

				String sm = ResourceUtil.getString(this, havePlay ? 224 : 1136, message, pairs.getValue());

				adb.setMessage(sm);

				adb.setNegativeButton(R.string.button_label_no, null)
				       .setPositiveButton(R.string.button_label_ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
		    							if (havePlay) {
											// Opens the store page for the missing package id.
											Intent goToMarket = new Intent(Intent.ACTION_VIEW)
													.setData(Uri.parse("market://details?id="+pf_url));
											startActivity(goToMarket);
										} else {
											Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pf_url));
		                     				startActivity(intent);
										}
									}
								});

				{
					Dialog dialog = adb.create();
        			setDismissHandlers(dialog);
					dialog.show();
				}

            	ok = false;
            }
        }
		return ok;
	}

    /**
     * Only builds outside the host package prefix get defaults written. These are four enable
     * flags set from the device default, an "mFn" flag cleared, first- and last-use times set to
     * now, and scripts copied to external storage.
     */
    public static void init(Context context) {
		if (!initDone) {
    		if (checkNotTaskerBuild(context)) {
    			SharedPreferences.Editor ed = FileUtil.getPrefs(context).edit();

				ed.putBoolean("mFn", false);

				boolean aeDefault = Device.getDefaultEnabled(context);

				ed.putBoolean("leEnle", aeDefault);
				ed.putBoolean("dsd", aeDefault);
				ed.putBoolean("lEnable", aeDefault);
				ed.putBoolean("tEnable", aeDefault);

				// Committed before the stats editor opens, so the two preference files are written
				// one after the other.
				ed.commit();

				{   
					SharedPreferences.Editor edStats = FileUtil.getStatePreferences(context).edit();
					edStats.putLong(StatKeys.FIRST_USE_TIME, System.currentTimeMillis());
					edStats.putLong(StatKeys.LAST_USE_TIME, System.currentTimeMillis());
					edStats.putBoolean("dscl", true);
					edStats.commit();
				}

    			unpackScripts(context);
			}
			initDone = true;
		}
	}

    /**
     * Copies each asset under kid/sl4a into sl4a/scripts on external storage. It returns false
     * when there is no external storage, no assets, an empty asset list, the directory can't be
     * made, or an IOException occurs.
     */
    private static boolean unpackScripts(Context context) {
		boolean ok = false;
		File extRoot = FileUtil.getExternalDir();
		if (extRoot == null) {
			TaskerLog.debug("Kid", "not unpacking scripts, no external storage");
		} else {
			AssetManager am = context.getAssets();
	        if (am == null)
	        	TaskerLog.debug("Kid", "init: no assets");
	        else {
	        	try {
	                String assetDirName = "kid/sl4a";
	                String[] scriptNames = am.list(assetDirName);
	                if (!FileUtil.isEmpty(scriptNames)) {
	                	String scriptDirPath = "sl4a/scripts";
	                	File sd = new File(extRoot, scriptDirPath);
	                	if (FileUtil.ensureDir(sd, true)) {
						
							ok = true;
		                	for (String script: scriptNames) {
		                		String assetScriptPath = assetDirName + File.separator + script;
	                			// The copy drops the asset name's last four characters, so a
	                			// 12-character name becomes an 8-character file name; asset names
	                			// need at least four characters.
	                			File sf = new File(sd, script.substring(0, script.length()-4)); // strip the 4-char extension
								// A length no real file has, so a missing target never matches the
								// asset length and is always copied.
								long sfLength = -66;
		                		if (sf.exists()) {
									sfLength = sf.length();
		                    	}
		                    
								TaskerLog.debug("Kid", assetScriptPath + " -> " + sf);
		            	    	{
		                    		AssetFileDescriptor afd = am.openFd(assetScriptPath);
			            			long assetLength = afd.getLength();
		            				afd.close();

									// Equal lengths are taken as an up-to-date copy and skipped,
									// so unchanged scripts are not rewritten on each init.
									if (sfLength != assetLength) {
										try {
											InputStream in = am.open(assetScriptPath);
											FileOutputStream out;
											try {
												out = new FileOutputStream(sf);
											} catch (FileNotFoundException fnfe) {
												// Closes the asset stream before rethrowing, since
												// it is not yet handed to the copy. The inner catch
												// logs the error and the loop moves on to the next
												// script.
												in.close();
												throw fnfe;
											}
											if (FileUtil.copyStream(in, out)) {
												ok = false;
											}
										} catch (FileNotFoundException fnfe) {
											TaskerLog.error("Kid", "unpackScripts: " + fnfe.getMessage());
										}
			                		}
								}
		                	}
						}
                	}
		        } catch (IOException e) {
		            TaskerLog.logException("Kid", "unpackScripts", e);
		            ok = false;
		        }
		    }
		}
		return ok;
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Breadcrumbs.add(this, "Kid.onCreate");

		ComponentTag.set("Kid");

		// When no child data loads, every check is skipped and the activity simply finishes.
		DataStore data = DataStore.loadKid(this);
	
		if (null != data) {

			data.prepare();

			TaskerLog.debug("Kid", "checkNeededPlugins");

			getPackageManager();

			// Plugins come first; on a missing one, its dialog owns the activity's lifetime from
			// here.
			if (!checkAppsInstalled(data.getNeededPlugins(false), ResourceUtil.getString(this, 1430).toLowerCase()))
				return;

			TaskerLog.debug("Kid", "checkNeededApps");
		
			{
				PackageManager pm = getPackageManager();
				boolean allInstalled = true;

				// Only action codes the project uses are checked, and the loop stops at the first
				// missing package, so at most one dialog is shown.
				for (int i = 0; allInstalled && i < featurePackages.length; i++) {
					int code = featureCodes[i];
					if (data.usesAction(code)) {
						String pkg = featurePackages[i];
						boolean installed = AppInfo.isInstalled(pm, pkg);
						TaskerLog.debug("Kid", "checkApp: code: " + code + " pkg: " + pkg + " have: " + installed);
						if (!installed) {
							allInstalled = false;
							showInstallDialog(ResourceUtil.getString(this, featureLabels[i]), featureUrls[i]);
						}
					}
				}


				if (allInstalled) {
					// The companion zoom package is needed when the project uses zoom elements or
					// condition 3071. The URL is a store page if a store exists, otherwise a
					// direct download.
					if (data.needsZoom() || data.usesCondition(3071)) {
						if (!AppInfo.isInstalled(pm, "net.ixletro.android.zoom")) {
							allInstalled = false;
							boolean havePlay = Device.hasMarket(pm);

							String url = null;
							if (havePlay)
								url = "market://details?id=net.ixletro.android.zoom";
							else
								url = "http://zoom.example/Zoom.apk";

							showInstallDialog(ResourceUtil.getString(this, 1935), url);
						}
					}
				}

				if (allInstalled) {
					for (int pi = 0; pi < pluginPackages.length; pi++)
						if (data.usesCondition(pluginCodes[pi]) && !AppInfo.isInstalled(pm, pluginPackages[pi])) {
							allInstalled = false;
							showInstallDialog(ResourceUtil.getString(this, pluginMessages[pi]), null);
							break;
						}
				}

				// These two checks run only if nothing earlier failed, keeping to one dialog at a
				// time.
				if (allInstalled && data.usesCondition(425) && !AppInfo.isAnyInstalled(pm, EmailPackages.packageNames)) {
					allInstalled = false;
					showInstallDialog(ResourceUtil.getString(this, R.string.en_email_received), null);
				}

				if (allInstalled && data.usesCondition(424) && !AppInfo.isAnyInstalled(pm, ScreeblPackages.packageNames)) {
					allInstalled = false;
					showInstallDialog(ResourceUtil.getString(this, R.string.en_screebl), null);
				}

				// Returning here leaves the activity open under its dialog; the dismiss listeners
				// finish it.
				if (!allInstalled)
					return;
			}

            TaskerLog.debug("Kid", "checkNeededSpeechEngines");

			// Speech engines are checked last, only after all other requirements are met.
			if (!checkAppsInstalled(collectEngines(data),
									ResourceUtil.getString(this, 1445).toLowerCase()))
				return;

			// The service is enabled and updated first; it is started directly only if it is
			// enabled and not already running.
			MonitorService.setEnabled(this, true);
			Util.updateMonitor(this);

			boolean enabled = MonitorService.isEnabled(this);
			boolean running = Util.isServiceRunning(this, MonitorService.class.getName());
			TaskerLog.debug("Kid", "enabled: " + enabled + " running: " + running);

			if (enabled && !running) {
				TaskerLog.debug("Kid", "send monitor start");
				Intent intent = new Intent(this, MonitorService.class);
				// Event type 9995 in the extra is what this dispatch carries for the start
				// request.
				intent.putExtra("eventType", 9995);
				MonitorService.dispatchIntent(this, intent, -1);
			}

			// The launch task shows the start scene whose ID KidConfig stored in project 0's
			// child data; an unknown ID is logged and nothing runs, but the activity still finishes.
			KidData launchData = data.getProject(0).getKidData();
			String launchScene = data.getSceneName(launchData.getLaunchId());

			if (null == launchScene) {
				TaskerLog.warn("Kid", "unknown launch scene ID " + launchData.getLaunchId());
			} else {
			    // Builds a task with one action, code 47, whose arguments are the scene name and
			    // the full-window type ordinal.
			    Task task = DataStore.newTask();
			    TaskAction show = new TaskAction(47);
			    show.setStringArg(0, launchScene);
			    show.setIntArg(1, ActivityWindowType.ActivityFullWindow.ordinal());
			    task.addAction(show);
				Bundle params = null;
				// The launch intent's data URI, when present, is passed to the task as
				// %launch_data; without a data URI the bundle is sent empty.
				Intent intent = getIntent();
				if (null != intent) {
					params = new Bundle();
	            	Uri data_link = intent.getData();
		            if (null != data_link)
		            	params.putString("%launch_data", data_link.toString());
				}
				ExecuteService.runTask(this, task,
					1,
					-1,
					-1,
					null,
					null,
					"launch", params
				);
		    }
		}

		// Reached after a successful launch or when no data loaded; early returns above skip it.
		finish();
	}
}
