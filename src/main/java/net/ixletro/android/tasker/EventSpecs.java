/*
 * Describes every event that can trigger a task, and answers lookups about those events by numeric
 * code. A fixed table of TaggedAction specs, plus one shared spec for all plugin codes, is indexed
 * when the class loads into per-code and per-category structures. Category lists are later
 * reordered by sortEvents, and display names come from loadNames, which must run before any
 * name-based lookup. updateDisabledEvents builds a set of codes that cannot work on the current
 * device, and isEnabled reads that set. The writer methods turn the same specs into an XML-like
 * listing of events, their arguments and their option labels.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class EventSpecs {

    // reported view class name -> view type
    private static Map viewTypes = new HashMap<String,Integer>();
    static {
        viewTypes.put("android.widget.ImageButton", 2);
        viewTypes.put("android.widget.ImageView", 2);
        viewTypes.put("android.widget.ToggleButton", 3);
        viewTypes.put("android.widget.CompoundButton", 3);
        viewTypes.put("android.widget.CheckBox", 4);
        viewTypes.put("android.widget.Button", 1);
        viewTypes.put("android.widget.TextView", 5);
        viewTypes.put("com.android.launcher2.BubbleTextView", 6);
    }
    
	public static int getArgDataKind(int code, int argIndex)
	{
		return ParamBits.getDataKind(getArgDataType(code, argIndex));
	}
	
	/**
	 * Unknown class names and null both map to 99; for example "android.widget.CheckBox" gives 4.
	 */
	public static int getViewType(String reportedType)
	{
		return (reportedType != null && viewTypes.containsKey(reportedType)) ?
			   ((Integer)viewTypes.get(reportedType)).intValue() : 
			   99;
	}
	
	/**
	 * The category must be a key of categoryTitles; the looked-up value is unboxed, so an absent
	 * key throws a NullPointerException.
	 */
	public static String getCategoryName(Resources res, int category)
	{ return ResourceUtil.getString(res, ((Integer)categoryTitles.get(category)).intValue(), new Object[0]); }	
	 	
	/**
	 * One spec object is shared by every plugin code (any code of 10000 or more), so getSpec
	 * returns this same instance for all of them.
	 */
	private static final TaggedAction pluginSpec = new TaggedAction(10000, -1, 75,
									"plugin",
									null,
									null,
									false, false,
									5, 47, "", 0,
									1, 1673, "", 0,
									1, 938, "", 0
	);

	// codes of events that are unavailable on this device
	private static Set disabledCodes = null;
	
	// known events
	private final static TaggedAction[] specs = { 
        new TaggedAction( 203, 1229, 80,
						  "battery_changed",
						  Intent.ACTION_BATTERY_CHANGED,
						  null,
						  true, false ),
		new TaggedAction( 205, 529, 80,
						  null,
						  Intent.ACTION_BATTERY_CHANGED,
						  null,
						  true, false ),
		new TaggedAction( 206, 1752, 80,
						  null,
						  Intent.ACTION_BATTERY_CHANGED,
						  null,
						  true, false ),

		new TaggedAction( 305, 994, 10,
						  "alarm",
						  null,
						  null,
						  true, true,
						  1, 225, "t", 0 ),
		new TaggedAction( 306, 727, 10,
						  "alarm_done",
						  null,
						  null,
						  true, true ),
		
		new TaggedAction( 300, 1166, 10,
						  null,
						  Intent.ACTION_DATE_CHANGED,
						  null,
						  true, true ),
		new TaggedAction( 302, 211, 10,
						  "date_set",
						  Intent.ACTION_TIME_CHANGED,
						  null,
						  true, false ),
		new TaggedAction( 304, 725, 10,
						  null,
						  Intent.ACTION_TIMEZONE_CHANGED,
						  null,
						  true, false ),

		new TaggedAction( 210, 435, 20,
						  null,
						  Intent.ACTION_SCREEN_OFF,
						  null,
						  true, false ),
		new TaggedAction( 208, 1331, 20,
						  "screen_on",
						  Intent.ACTION_SCREEN_ON,
						  null,
						  true, false ),
		new TaggedAction( 1000, 16, 20,
						  "user_present",
						  Intent.ACTION_USER_PRESENT,
						  null,
						  true, false ),
		
		new TaggedAction( 230, 575, 30,
						  "file",
						  null,
						  null,
						  false, false,
						  1, 1942, "f", 0 ),
		new TaggedAction( 224, 1094, 30,
						  "file",
						  null,
						  null,
						  false, false,
						  1, 1942, "f", 0 ),
		new TaggedAction( 228, 1909, 30,
						  "file",
						  null,
						  null,
						  false, false,
						  1, 1942, "f", 0 ),
		new TaggedAction( 222, 894, 30,
						  "file",
						  null,
						  null,
						  false, false,
						  1, 1942, "f", 0 ),
		new TaggedAction( 220, 1885, 30,
						  "file",
						  null,
						  null,
						  false, false,
						  1, 1942, "f", 0 ),
		new TaggedAction( 226, 1000, 30,
						  "file",
						  null,
						  null,
						  false, false,
						  1, 1942, "f", 0 ),
		
		new TaggedAction( 3000, 1352, 50,
						  "accelerometer_gesture",
						  null, null,
						  false, false,
						  1, 938, "", 0,
						  1, 321, "acc", 0
		),
		new TaggedAction( 3001, 1096, 50,
						  "shake",
						  null, null,
						  false, false,
						  0, 635, "", 0,
						  0, 297, "", 0,
						  0, 1350, "", 0
		),
		new TaggedAction( 309, 1039, 50,
						  "steps",
						  null, null,
						  false, false,
						  0, 1964, "1:999999:1", 0 ),
				
		new TaggedAction( 2003, 753, 70,
						  "missed_call",
						  "net.ixletro.android.tasker.MCALLMYUM",
						  null,
						  true, false,
						  1, 1461, "p", 1 ),
		new TaggedAction( 4, 662, 70,
						  "phone_idle",
						  TelephonyManager.ACTION_PHONE_STATE_CHANGED,
						  null,
						  true, false ),
		new TaggedAction( 2, 697, 70,
						  "phone_offhook",
						  TelephonyManager.ACTION_PHONE_STATE_CHANGED,
						  null,
						  true, false ),
		new TaggedAction( 6, 872, 70,
						  "phone_ringing",
						  TelephonyManager.ACTION_PHONE_STATE_CHANGED,
						  null,
						  true, false,
						  1, 1461, "p", 1 ),

		new TaggedAction( 8, 1162, 70,
						  "received_data_sms",
						  "android.intent.action.DATA_SMS_RECEIVED",
						  "sms",
						  true, false,
						  1, 1983, "sms", 1,
						  0, 454, "0:65535:?", 1,
						  1, 1754, "t:3", 0 ),
		
		new TaggedAction( 7, 1076, 70,
						  "received_sms",
						  "net.ixletro.android.tasker.SMSUM", null,
						  false, false,
						  0, 706, "", 0,
						  1, 1983, "sms", 1,
						  1, 52, "t", 0 ),
		new TaggedAction( 2010, 623, 70,
						  "sms_failure",
						  null, null,
						  false, false,
						  1, 1543, "sms", 1 ),
		new TaggedAction( 2005, 90, 70,
						  "sms_success",
						  null, null,
						  false, false,
						  1, 1543, "sms", 1 ),
		
		new TaggedAction( 215, 1103, 40,
						  "camera_button",
						  Intent.ACTION_CAMERA_BUTTON,
						  null,
						  true, true ),
		new TaggedAction( 216, 1317, 40,
						  "button_search_long",
						  "android.intent.action.SEARCH_LONG_PRESS",
						  null,
						  true, false ),

		new TaggedAction( 134, 869, 40,
						  "media_mounted",
						  Intent.ACTION_MEDIA_MOUNTED,
						  ContentResolver.SCHEME_FILE,
						  true, false,
						  1, 813, "t", 0,
						  0, 238, "", 0
		),
		new TaggedAction( 136, 1244, 40,
						  "media_removed",
						  Intent.ACTION_MEDIA_REMOVED,
						  ContentResolver.SCHEME_FILE,
						  true, false ),
		new TaggedAction( 135, 714, 40,
						  "media_unmounted",
						  Intent.ACTION_MEDIA_UNMOUNTED,
						  ContentResolver.SCHEME_FILE,
						  true, false ),

		new TaggedAction( 599, 666, 90,
						  "intent_received",
						  null,
						  null,
						  true, true,
						  1, 984, "t:1:?", 0,
						  0, 1221, "", 0,
						  0, 1221, "", 0,
						  1, 1457, "t:1:?", 0,
						  1, 229, "mime:1:?", 0
		),
		
		new TaggedAction( 411, 1021, 90,
						  "boot_completed",
						  Intent.ACTION_BOOT_COMPLETED,
						  null,
						  false, true ),
		new TaggedAction( 413, 351, 90,
						  "shutdown",
						  Intent.ACTION_SHUTDOWN,
						  null,
						  true, true ),
		new TaggedAction( 422, 784, 90,
						  null,
						  Intent.ACTION_DEVICE_STORAGE_LOW,
						  null,
						  true, true ),
		new TaggedAction( 429, 621, 90,
						  null,
						  Intent.ACTION_LOCALE_CHANGED,
						  null,
						  true, false ),

		new TaggedAction( 450, 1790, 90,
						  "new_package",
						  Intent.ACTION_PACKAGE_ADDED,
						  "package",
						  true, false,
						  1, 938, "t", 0 ),

		new TaggedAction( 451, 97, 90,
						  "package_removed",
						  Intent.ACTION_PACKAGE_REMOVED,
						  "package",
						  true, false,
						  1, 938, "t", 0 ),
		new TaggedAction( 453, 1805, 90,
						  "package_updated",
						  Intent.ACTION_PACKAGE_ADDED,
						  "package",
						  true, false,
						  1, 938, "t", 0 ),

		new TaggedAction( 307, 661, 95,
		 				  null, null, null,
		 				  false, false ),
		 
		new TaggedAction( 460, 1442, 90,
						  null,
						  Intent.ACTION_WALLPAPER_CHANGED,
						  null,
						  true, false ),
			
		new TaggedAction( 3060, 212, 100,
						  "variable_cleared",
						  null, null,
						  false, false,
						  1, 39, "var", 0 ),
		new TaggedAction( 3050, 1549, 100,
						  "variable_set",
						  null, null,
						  false, false,
						  1, 39, "var", 0,
						  1, 1346, "t", 0 ),
		
		// Accessibility
		
		new TaggedAction( 462, 349, 105,
						  "button_view_clicked",
						  "net.ixletro.android.tasker.ACCESSY", null,
						  true, false,
						  1, 225, "t", 0,
						  0, 895, "", 0,
						  0, 1573, "", 0,
						  0, 110, "", 0 ),
		
		new TaggedAction( 201, 1327, 105,
						  "assist",
						  null,
						  null,
						  true, false,
						  2, 857, "", 0 ),
		
	 	new TaggedAction( 3071, 680, 105,
						  "zoom_click", "net.ixletro.android.zoom.ACTION_CLICK", "widget",
						  true, false,
						  1, 164, "t", 0,
						  1, 184, "t", 0
		),
		new TaggedAction( 463, 788,
						  105,
						  "new_window",
						  "net.ixletro.android.tasker.NWINNY",
						  null,
						  true, false,
						  1, 225, "t", 0,
						  0, 28, "", 0 ),
		new TaggedAction( 461, 1425,
						  105,
						  "new_notification",
						  "net.ixletro.android.tasker.NNORUM",
						  null,
						  true, false,
						  2, 450, "", 0,
						  1, 247, "t", 0 ),
		new TaggedAction( 2000, 402,
						  105,
						  "notification_clicked",
						  "net.ixletro.android.tasker.NOTORUM",
						  null,
						  false, false,
						  2, 450, "", 0,
						  1, 247, "t", 0 ),


		new TaggedAction( 425, R.string.en_email_received,
						  110,
						  "received_email",
						  null,
						  "email",
						  true, true,
						  1, 1534, "t", 1,
						  1, 1469, "t", 0,
						  1, 1873, "t", 1
		),
		new TaggedAction( 446, R.string.en_gentlealarm,
						  110,
						  "gentle_alarm",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0,
						  1, 938, "t", 0,
						  1, 1709, "t", 0,
						  1, 406, "t", 0,
						  0, 706, "", 0
		),
		new TaggedAction( 428, R.string.en_kaloer_clock,
						  110,
						  "kaloer_clock",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0,
						  1, 938, "t", 0
		),
		new TaggedAction( 448, R.string.en_notifymyandroid,
						  110,
						  "notifymyandroid",
						  "com.usk.app.notifymyandroid.NEW_NOTIFICATION",
						  null,
						  true, false,
						  1, 857, "t", 0,
						  1, 1934, "t", 0,
						  1, 1739, "t", 0,
						  1, 448, "t", 0
		),
		new TaggedAction( 444, R.string.en_pomodroido,
						  110,
						  "pomodroido",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0
		),
		new TaggedAction( 445, R.string.en_radardroid,
						  110,
						  "radardroid",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0
		),
		new TaggedAction( 447, R.string.en_redditnotify,
						  110,
						  "redditnotify",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0,
						  0, 1964, "", 0,
						  1, 1709, "t", 0
		),
		new TaggedAction( 424, R.string.en_screebl,
						  110,
						  "screebl",
						  ScreeblPackages.action,
						  null,
						  true, false,
						  0, 1015, "", 0
		),
		new TaggedAction( 426, R.string.en_widgetlocker,
						  110,
						  "widgetlocker",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0
		),
		new TaggedAction( 427, R.string.en_openwatch,
						  110,
						  "openwatch",
						  null,
						  null,
						  true, false,
						  0, 1934, "", 0
		)
	};
	
    /**
     * Keys are category codes and values are string resource ids. The keys also define which
     * categories exist, because the next static block builds the category list from them.
     */
    public static final Map categoryTitles;
  	private static final Map categoryIcons;

	/**
	 * Category 999 has a title but no icon, so getCategoryIcon(999) would unbox null.
	 */
	static
	{
		// build title map
		categoryTitles = new HashMap<Integer, Integer>();
		categoryTitles.put(10, 1235);
		categoryTitles.put(20, 1381);
		categoryTitles.put(30, 694);
		categoryTitles.put(40, 508);
		categoryTitles.put(50, 187);
		categoryTitles.put(70, 498);
		categoryTitles.put(75, 1430);
		categoryTitles.put(80, 1369);
		categoryTitles.put(90, 191);
		categoryTitles.put(100, 241);
		categoryTitles.put(95, 1953);
		categoryTitles.put(105, 1077);
		categoryTitles.put(110, 258);
		categoryTitles.put(999, R.string.blank);
		
		// category icons
		categoryIcons = new HashMap<Integer, Integer>();
		categoryIcons.put(20, R.attr.iconDisplay);
		categoryIcons.put(30, R.attr.iconDir);
		categoryIcons.put(40, R.attr.iconComputer);
		categoryIcons.put(50, R.attr.iconSensor);
		categoryIcons.put(70, R.attr.iconPhone);
		categoryIcons.put(75, R.attr.iconPlugin);
		categoryIcons.put(80, R.attr.iconBattery);
		categoryIcons.put(90, R.attr.iconAndroid);
		categoryIcons.put(95, R.attr.iconAction);
		categoryIcons.put(100, R.attr.iconVariable);
		categoryIcons.put(110, R.attr.iconThirdParty);
		categoryIcons.put(10, R.attr.iconContextTime);
		categoryIcons.put(105, R.attr.iconHandy);
	}

    /**
     * eventCodes keeps spec-table order, categories holds category codes in the order later set by
     * sortEvents, and specsByCode and codesByCategory index the specs table.
     */
    private static List eventCodes = new ArrayList();
  	private static List categories = new ArrayList();
	private static Map specsByCode = new HashMap();
	private static Map codesByCategory = new HashMap();
	private static String[] eventNames = null;
	
	static {
		
	    // build top category list
	    for(Object c : categoryTitles.keySet())
	    {
	    	// The keys come from a HashMap, so this first ordering of categories is unspecified
	    	// until sortEvents reorders the list.
	    	int categoryCode = ((Integer)c).intValue();
	    	
	    	categories.add(categoryCode);
	    	// Each category starts with an empty list, including 999, which holds no spec, and 75,
	    	// whose events come from plugins.
	    	codesByCategory.put(categoryCode, new ArrayList());
	    }

	    // build event code lists
	    for(int i=0; i<specs.length; i++)
	    {
	    	// Each spec's category must already be a key of codesByCategory, or the get below
	    	// returns null and class initialisation fails. Spec codes must be unique: a repeated
	    	// code would be overwritten in specsByCode but listed twice in eventCodes.
	    	TaggedAction ta = specs[i];

	    	specsByCode.put(ta.code, ta);

	    	eventCodes.add(ta.code);
	    	((List)codesByCategory.get(ta.category)).add(ta.code);
	    }
	}

	/**
	 * Iterates specsByCode, which holds only the built-in specs, so the result follows HashMap
	 * order, not the table order.
	 */
	public static Set getVisibleCodes()
	{
		Set vcodes = new HashSet();
    	Set<Map.Entry<Integer,TaggedAction>> set = (Set<Map.Entry<Integer,TaggedAction>>)specsByCode.entrySet();
    	for(Map.Entry<Integer,TaggedAction> mi : set)
    	{
    		TaggedAction a = mi.getValue();
    		// Collects specs whose isActive() is true, and plugin codes are never included.
    		if(a.isActive())
    			vcodes.add(mi.getKey());
    	}
		return vcodes;
	}

	public static TaggedAction getSpec(int code)
	{ 
		// Codes of 10000 or more never reach specsByCode; a built-in code that is not in the table
		// returns null.
		return isPluginCode(code) ? pluginSpec : (TaggedAction)specsByCode.get(code); 
	}
	
	/**
	 * Plugin codes are rejected before getSpec is called, so pluginSpec.isActive() is never
	 * consulted here.
	 */
	public static boolean supported(int code)
	{	    return !isPluginCode(code) && getSpec(code).isActive(); }
	
	public static boolean allowsLocked(int code)
	{	    return getSpec(code).allowsLocked(); }
	
	/**
	 * Plugin codes return false because only the built-in table is indexed.
	 */
	public static boolean isKnownCode(int code)
	{	    return specsByCode.containsKey(code); }
	
	/**
	 * categoryNum is a position in the categories list, not a category code. Category 75 resolves
	 * listNum against the installed plugins instead of the built-in lists.
	 */
	public static int getEventCode(int categoryNum, int listNum)
	{
		int c = ((Integer)categories.get(categoryNum)).intValue();
		return (c == 75) ? 
				BundleUtil2.getPluginIdAt(ActionCategory.Event, listNum) : 
				((Integer)((List)codesByCategory.get(c)).get(listNum)).intValue();
	}
	
	public static int getCategory(int code)
	{
		return getSpec(code).category;
	}

	/**
	 * Fills eventNames in parallel with specs, so eventNames[i] is the name of specs[i].
	 * getDisplayName, getCodeForName, getVisibleNames, findEvents and addFeatureEvents all read
	 * this array.
	 */
	public static void loadNames(Context context)
	{
		eventNames = new String[specs.length];
		for(int i=0; i<specs.length; i++)
			eventNames[i] = ResourceUtil.getContextString(context, specs[i].getNameId(), new Object[0]);
	}
	
	/**
	 * Built-in entries go to result first, with names from loadNames, and plugin entries are
	 * appended after them.
	 */
	public static void addFeatureEvents(Context context, 
										ExportSpec esp, 
									    boolean keepRemoved,
									    List result)
	{
		StateListBuilder.addEntries(context,
									esp,									
					 				FeatureKind.FeatureEvent,
					 				eventNames,
					 				"eh",
					 				specs,
					 				keepRemoved,
					 				result);
		BundleUtil2.addPluginSpecs(context, esp, ActionCategory.Event, FeatureKind.FeatureEventPlugin, result);
	}

	// withdraw events which can't work on this phone
	public synchronized static void updateDisabledEvents(Context context, boolean force)
	{
		if(disabledCodes != null && !force)
			return;
		
		disabledCodes = new HashSet();
		
		final int sdkVersion = FileUtil.getSdkVersion();

		// if no alarm apps are installed, disable
		boolean haveAlarmApps = false;
		
		// When there is no PackageManager, the alarm, third-party package and launcher checks are
		// all skipped, so those events stay enabled.
		PackageManager pm = context.getPackageManager();
		if(pm != null)
		{
			// Stops at the first installed alarm package; one match is enough to keep both alarm
			// events (305 and 306).
			for(String si : AlarmPackages.packageNames)
			{
				if(AppInfo.isInstalled(pm, si))
				{
					TaskerLog.logInfo("EventSpecs", "alarm package:" + si);
					haveAlarmApps = true;
					break;
				}
			}
			if(!haveAlarmApps)
			{
				TaskerLog.logInfo("EventSpecs", "no known alarm package found");
				disabledCodes.add(305);
				disabledCodes.add(306);
			}
			
			checkPackages(pm);
			
			if(!FileUtil.hasHomeLauncher(pm))
				disabledCodes.add(7);
		}
		
		// The data-SMS event (8) and the step event (309, below) are withdrawn when the SDK level
		// is below 19.
		if(sdkVersion < 19)
			disabledCodes.add(8);
		
		// accelerometer
		if(!FileUtil.checkFeature(context, 1))
		{
			disabledCodes.add(3000);
			disabledCodes.add(3001);
		}
			
		// step counter
		if(sdkVersion < 19 || !FileUtil.checkFeature(context, 19))
		{
			disabledCodes.add(309);
		}
		
		// The three accessibility-driven events are withdrawn together; needsAccessibility lists
		// the same three codes.
		if(!MyAccessibilityService.isRunning(context))
		{
			disabledCodes.add(461);
			disabledCodes.add(463);
			disabledCodes.add(462);
		}
	}
	
	/**
	 * Public and not synchronized, and it adds to disabledCodes, so updateDisabledEvents must have
	 * created the set first. Each check both adds and removes, so calling it again re-syncs the
	 * set with whatever is installed now.
	 */
	public static void checkPackages(PackageManager pm)
	{
		// Event 446 stays enabled if any one of the three package variants passes
		// AppInfo.isAtLeast with the threshold 75.
		if(
		   !AppInfo.isAtLeast(pm, "com.mobitobi.android.gentlealarm", 75) &&
		   !AppInfo.isAtLeast(pm, "com.mobitobi.android.gentlealarmbeta", 75) &&
		   !AppInfo.isAtLeast(pm, "com.mobitobi.android.gentlealarmtrial", 75)
		)
			disabledCodes.add(446);
		else
			disabledCodes.remove(446);

		setEnabledIf(pm, EmailPackages.packageNames, 425);
		setEnabledIf(pm, ScreeblPackages.packageNames, 424);
		
		// pns and codes are parallel arrays: the package at position i controls the event code at
		// position i, so both must keep the same length and order.
		String[] pns = {
			"net.ixletro.android.zoom", 
			"com.teslacoilsw.widgetlocker",
			"net.artifix.pomodroido", 
			"com.ventel.android.radardroid2",
			"com.smartmadsoft.openwatch",
			"org.kaloersoftware.kaloerclock",
			"com.gray101.redditnotify", 
			"com.usk.app.notifymyandroid"
		};
		int[] codes = {
			3071,
			426,
			444,
			445,
			427,
			428,
			447,
			448
		};
		
		{
			int index = 0;
			for(String pn : pns)
			{
				if(!AppInfo.isInstalled(pm, pn))
					disabledCodes.add(codes[index]);
				else
					disabledCodes.remove(codes[index]);
					
				index++;
			}
		}		
	}
	
	/**
	 * Enables the code if at least one of the packages is installed, and disables it otherwise.
	 */
	private static void setEnabledIf(PackageManager pm, String[] packages, int code)
	{
		if(AppInfo.isAnyInstalled(pm, packages))
			disabledCodes.remove(code);
		else
			disabledCodes.add(code);
	}
	
	public static synchronized boolean isEnabled(int code)
	{
		return disabledCodes == null || !disabledCodes.contains(code);
	}
	
	// events which depend on the accessibility service
	public static boolean needsAccessibility(int code)
	{
		return code == 461 || code == 463 || code == 462;
	}
	
	/**
	 * Writes every built-in event in table order; plugin events are not included here. Names come
	 * from getDisplayName, so loadNames must have run. writeEventTag leaves the start tag open,
	 * and this method closes it with ">" when there are arguments or "/>" when there are none.
	 */
	public static void writeEventsXml(Resources res, StringBuilder sb)
	{
		for(Object eo : eventCodes)
		{
			int eventCode = ((Integer)eo).intValue();
		
			int argCount = getSpec(eventCode).getArgCount();
			int eventCategory = getCategory(eventCode);
			writeEventTag(sb,
						  "event", 
						  eventCode, 
						  getDisplayName(eventCode), 
						  argCount,
						  getCategoryName(res, eventCategory));
						  	
			if(argCount > 0)
			{
				sb.append(">");
				
				for(int a=0; a<argCount; a++)
				{	
					int dataKind = getArgKind(eventCode, a);
					String dataType = ParamBits.getKindName(dataKind);
					String[] opts = null;
					String contentType;
					
					// Only data kind 0 is checked for an option list. For example, event 462 arg 1
					// gets resource 19 and becomes contentType "option" with its labels, while an
					// arg without a list becomes "valueOrVariable".
					if(dataKind == 0)
					{
						
						int resId = getOptionsResId(eventCode, a);
						if(resId != -1)
						{
							contentType = "option";
							opts = ResourceUtil.getStringArray(res, resId);
						}
						else
						{
							contentType = "valueOrVariable";
						}
					}
					else
						contentType = dataType;
						
					// An argument is marked optional only when its kind is 1 and it is not a file
					// argument.
					writeArg(sb, 
							 a,
							  getArgName(res, eventCode, a),
							  dataType,
							  contentType,
							  opts,
							  getArgKind(eventCode, a) == 1 && !isFileArg(eventCode, a),
							  getSpec(eventCode).getAccessLevel(a)
					);
						
				}
				
				sb.append("\n</event>\n");
			}
			else
			{
				sb.append("/>\n");				
			}			
		}
	}

	/**
	 * Lists built-in codes and then plugin ids, each as a self-closing element that carries only
	 * its code, with no name, arguments or category.
	 */
	public static void writeEmptyEvents(StringBuilder sb)
	{
		List<Integer> pluginCodes = new ArrayList<Integer>();
		pluginCodes.addAll(eventCodes);
		for(int i=0; i<BundleUtil2.getPluginCount(ActionCategory.Event); i++)
			pluginCodes.add(BundleUtil2.getPluginIdAt(ActionCategory.Event, i));
			
		for(Object eo : pluginCodes)
		{
			int code = ((Integer)eo).intValue();
			writeOpenTag(sb, "event", code, null);
			sb.append("/>\n");
		}
	}
	
	public static void writeArg(StringBuilder sb, 
								int argNum, 
								String argName, 
								String argDataType, 
								String contentType,
								String[] opts,
								boolean optional, 
								AccessLevel privacy)
	{
		// Names and options are escaped before they go into attributes.
		sb.append("\n\t<").append("arg ")
	  	  .append("num=\"").append(argNum).append("\" ")
	  	  .append("nameLocal").append("=\"").append(escapeAttr(argName))
	  	  	  .append("\" ")
		  .append("dataType").append("=\"").append(argDataType)
		  	  .append("\" ")
		  .append("optional").append("=\"").append(optional)
		  	  .append("\" ")
		  .append("privacy").append("=\"").append(privacy.toString().toLowerCase())
		  	  .append("\"");
		
  	  	// When there are no options the element closes itself; otherwise option children are
  	  	// numbered from 0 in array order before the closing arg tag.
  	  	if(contentType != null)
  	  		sb.append(" contentType").append("=\"").append(contentType).append("\"");

	  	if(opts == null)
	  	{
	  		sb.append("/>");
	  	}
	  	else
	  	{
	  		sb.append(">\n");
	  		
	  		int opNum = 0;
	  		for(String opt : opts)
	  		{
	  			sb.append("\t\t<option")
				  .append(" num").append("=\"").append(opNum).append("\" ")
		  	  	  .append("labelLocal").append("=\"").append(escapeAttr(opt)).append("\"")
		  	  	  .append("/>\n");

	  			opNum++;
	  		}
	  		
	  		sb.append("\t</arg").append(">");
	  	}
	}	
		
	/**
	 * Leaves the start tag open, so the caller must append "/>" or ">" itself; writeEmptyEvents
	 * appends "/>".
	 */
	public static void writeOpenTag(StringBuilder sb, String elementName, int code, String name)
	{
		sb.append("<").append(elementName)
		  .append(" code").append("=\"").append(code)
		  	  .append("\"");
		
		if(name != null)
	  	  sb.append(' ')
	  	    .append("nameLocal=\"").append(escapeAttr(name)).append("\"");
	}
	
	/**
	 * Passes null through unchanged; StringBuilder.append then writes the text "null" for it.
	 */
	private static String escapeAttr(String s)
	{
		return s == null ? null : FileUtil.escape(s);
	}
	
	/**
	 * The category attribute is written only when category is non-null, and argCount always comes
	 * last with the tag left open.
	 */
	public static void writeEventTag(StringBuilder sb, String elementName, int code, String name, int argCount, String category)
	{
		sb.append("<").append(elementName)
		  .append(" code").append("=\"").append(code)
		  	  .append("\" ")
		  .append("nameLocal").append("=\"").append(escapeAttr(name))
		  	  .append("\" ");
		if(category != null)
			sb.append("catNameLocal=\"").append(escapeAttr(category))
				.append("\" ");
		sb.append("argCount=\"").append(argCount)
			.append("\"");
	}

	
	/**
	 * Reads comma-separated x,y,z triples into the three lists. For example, "1,2,3,4,5,6" gives
	 * xs [1,4], ys [2,5] and zs [3,6]. A count that is not a multiple of three, or a non-numeric
	 * item, returns false. Values already added before the failure stay in the lists.
	 */
	public static boolean parseGestureData(String eventData, List xs, List ys, List zs)
	{
		boolean ok = false;
			
		String[] items = eventData.split(",");
		if(items.length > 0)
		{
			try
			{
				for(int i=0; i<items.length; i += 3)
				{
					xs.add(new Float(items[i].trim()));
					ys.add(new Float(items[i+1].trim()));
					zs.add(new Float(items[i+2].trim()));
				}
				ok = true;
			}
			catch(ArrayIndexOutOfBoundsException ae)
			{
				TaskerLog.logException("EventSpecs", "parseGestureData", ae);
			}
			catch(NumberFormatException ne)
			{
				TaskerLog.logException("EventSpecs", "parseGestureData", ne);
			}
		}
		else
			TaskerLog.logInfo("EventSpecs", "parseGestureData: no items");
		
		return ok;
	}

    public static String[] getIntentActions(TaskerEvent event)
    {
    	String[] actions;
    	
		// For most of the third-party events, the event's first integer argument indexes that
		// app's action table, so the argument's value must be in range for the table.
		switch(event.getCode())
		{
			case 425:
				// One action per email package, built in the same
				// "<package>.intent.action.EMAIL_RECEIVED" form that getEmailPackage matches.
				actions = new String[EmailPackages.packageNames.length];
				int index = 0;
				for(String packageName : EmailPackages.packageNames)
					actions[index++] = packageName + ".intent.action.EMAIL_RECEIVED";
				break;
				
			case 444:
				actions = new String[]{PomodroidoActions.actions[event.getIntArg(0).getValue()]};
				break;
				
			case 445:
				actions = new String[]{"com.ventel.android.radardroid.action.STATUS_CHANGED"};
				break;

			case 305:
				actions = AlarmPackages.alarmActions;
				break;
				
			case 306:
				actions = AlarmPackages.doneActions;
				break;

			case 448:
				actions = new String[]{"com.usk.app.notifymyandroid.NEW_NOTIFICATION"};
				break;
				
			case 428:
				actions = new String[]{KaloerActions.actions[event.getIntArg(0).getValue()]};
				break;
				
			case 446:
				actions = new String[]{GentleAlarmActions.actions[event.getIntArg(0).getValue()]};
				break;
				
			case 447:
				actions = new String[]{RedditNotifyActions.actions[event.getIntArg(0).getValue()]};
				break;
				
			case 426:
				actions = new String[]{WidgetLockerActions.actions[event.getIntArg(0).getValue()]};
				break;
				
			case 427:
				actions = new String[]{OpenWatchActions.actions[event.getIntArg(0).getValue()]};
				break;
				
			default:
				// Every other code falls back to the summary of its built-in spec; a plugin code
				// is not in specsByCode, so it would fail here.
				actions = new String[]{((TaggedAction)specsByCode.get(event.getCode())).getSummary()};
		}
		
		return actions;
    }
		
    public static int getMaxCategoryIndex()
    { return categories.size() - 1;	}
    
	public static int getArgCount(int event)
	{ return getSpec(event).getArgCount(); }
	
	/**
	 * Most codes return 0. Event 462 maps its third argument's value: 1 gives 1, 2 gives 2, and
	 * any other value gives 3.
	 */
	public static int getPrivacyFlags(TaskerEvent event)
	{ 
		int f = 0;
		
		switch(event.getCode())
		{
			case 461:
				f = 64;
				break;
				
			case 462:
				switch(event.getIntArg(2).getValue())
				{
					case 1: 
						f = 1;
						break;
						
					case 2: 
						f = 2;
						break;
						
					default: 
						f = 3;
						break;
				}				
				break;

			case 463:
				f = 32;
				break;
				
			case 2000:
				f = 1;
				break;
		}

		return f;
	}    
	
	/**
	 * Uses the first installed alarm package to pick the action at the same index in the parallel
	 * doneActions array, or returns null if no alarm package is installed.
	 */
	public static Intent getAlarmIntent(PackageManager pm)
	{
		int defIndex = AppInfo.indexOfInstalled(pm, AlarmPackages.packageNames);
		return defIndex != -1 ? new Intent(AlarmPackages.doneActions[defIndex]) : null;
	}
	
    public static boolean isPluginCode(int code)
    { return code >= 10000; }

    public static int getArgKind(int event, int arg)
    {
    	return getSpec(event).getArgKind(arg);
    }
    
    public static String getArgName(Resources res, int event, int arg)
    {
    	return ResourceUtil.getString(res, getSpec(event).getArgNameId(arg), new Object[0]);
    }

    public static String getArgDataType(int event, int arg)
    {
    	return getSpec(event).getArgType(arg);
    }

    public static boolean isArgMandatory(int event, int arg)
    {
    	return ParamBits.isMandatory(getSpec(event).getArgType(arg));
    }
    
    public static String getIntentAction(int event)
    {
    	return getSpec(event).getTitle();
    }
    
    /**
     * Reads specsByCode directly rather than getSpec, so this only works for built-in codes, not
     * plugin codes.
     */
    public static int getArgLimit(int event, int arg)
    {
    	return ParamBits.getLimit(((TaggedAction)specsByCode.get(event)).getArgType(arg));
    }
	
	/**
	 * Scans the whole table, so if codes repeated, the last match would win. Entries in category
	 * 999 get the "[REMOVED] " prefix; plugin codes take their name from the plugin registry.
	 */
	public static String getDisplayName(int code)
	{
		String name;
		
		if(code < 10000)
		{
			name = null;
			for(int i=0; i<specs.length; i++)
				if(specs[i].code == code)
					name = eventNames[i];
			
			if(getCategory(code) == 999)
				name = "[REMOVED] " + name;
		}
		else
			name = BundleUtil2.getPluginName(ActionCategory.Event, code);
		
		return name;
	}
	
    /**
     * Only the notification-click code (2000) and the three phone-state codes (2, 4, 6) have a
     * receiver class; every other code returns null.
     */
    public static String getReceiverClassName(int code)
    {
    	String name = null;
    	
		switch(code)
    	{	
			case 2000:
				name = ReceiverStaticNotification.class.getName();
				break;
				
			case 2:
			case 4:
			case 6:
				name = ReceiverStaticPhoneState.class.getName();
				break;
    	}

    	return name;
    }
    
	/**
	 * The category must have an icon entry; the value is unboxed.
	 */
	public static int getCategoryIcon(int category)
	{ return ((Integer)categoryIcons.get(category));	}

    /**
     * which is a position in the categories list, so getCategoryCode and getCategoryIndex are
     * inverses of each other.
     */
    public static int getCategoryCode(int which)
    {	return ((Integer)categories.get(which));	}
    
    public static int getCategoryIndex(int category)
    {	return categories.indexOf(category);	}
    
    /**
     * Built-in names are matched first, using the position shared by eventNames and specs; the
     * plugin registry is tried next. The result is -1 for null or for a name that matches nothing.
     */
    public static int getCodeForName(String name)
    {
    	int code = -1;
    	
        if(name != null)
    	{
        	int index = FileUtil.indexOf(name, eventNames);

        	if(index != -1)
            	code = specs[index].code;
        	else
        	{
        		if(BundleUtil2.isPluginName(ActionCategory.Event, name))
        			code = BundleUtil2.getPluginId(ActionCategory.Event, name);        		
        	}
    	}
    	
    	return code;
    }

    /**
     * category is an index into categories, as in getEventCode; category 75 counts installed
     * plugins instead.
     */
    public static int getCategoryEventCount(int category)
    {
    	int c = ((Integer)categories.get(category)).intValue();
    	
    	return (c == 75) ? 
    			BundleUtil2.getPluginCount(ActionCategory.Event) : 
    			((List)codesByCategory.get(c)).size();
    }

    /**
     * Built-in names are placed before plugin names in the searched array.
     */
    public static List findEvents(String text)
    {
        return FileUtil.findMatches(FileUtil.concat(
        								new String[][]{ eventNames, BundleUtil2.getPluginNames(ActionCategory.Event)}),
        							text);
    }
    
    /**
     * Every argument of event 3000 counts as a file argument, whatever its type string.
     */
    public static boolean isFileArg(int eventCode, int argIndex)
    {
    	return (eventCode == 3000 ||
    			getArgDataType(eventCode, argIndex).equals("f"));
    }

    public static int getArgFlags(int eventCode, int argIndex)
    {
    	return ParamBits.getFlags(((TaggedAction)specsByCode.get(eventCode)).getArgType(argIndex));
    }
    
    public static String getEventName(int event)
    {
    	return getSpec(event).getName();
    }
    
    /**
     * Reorders the category list first, then sorts the codes inside each category with
     * EventCodeNameComparator. The code lists are shared, so getEventCode positions change after
     * this call.
     */
    public static void sortEvents(Context context)
    {
    	StateOrder.applyOrder(context, 110, 999, categories, categoryTitles);

    	for(Object value : codesByCategory.values())
   	 	{
   	 		List list = (List)value;
   	 		Collections.sort(list, new EventCodeNameComparator());
    	}
    }
    
    // resource id of the option list for an argument, -1 if none
    public static int getOptionsResId(int eventCode, int argIndex)
    {
    	int code = -1;
    	
    	if(eventCode == 462)
    	{
    		code = argIndex == 1 ? 19 :
    			   (argIndex == 2 ? 53 : 75);
    	}
    	else if(eventCode == 599)
    	{
    		if(argIndex == 1 || argIndex == 2)
    			code = 87;
    	}    	
    	else if(eventCode == 463)
    	{
    		code = 78;
    	}
    	else if(eventCode == 424)
    	{
    		code = 66;
    	}
    	else if(eventCode == 426)
    	{
    		code = 93;
    	}
    	else if(eventCode == 446)
    	{
    		code = argIndex == 0 ? 40 : 37;
    	}
    	else if(eventCode == 447 && argIndex == 0)
    	{
    		code = 72;
    	}
    	else if(eventCode == 444)
    	{
    		code = 73;
    	}
    	else if(eventCode == 445)
    	{
    		code = 73;
    	}
    	else if(eventCode == 427)
    	{
    		code = 64;
    	}
    	else if(eventCode == 428)
    	{
    		code = 59;
    	}
    	else if(eventCode == 7)
    	{
    		code = 12;
    	}
    	else if(eventCode == 3001)
    	{
    		code = argIndex == 2 ? 35 :
    						   (argIndex == 0 ? 15 : 21);
    	}

    	return code;
    }
    	
    /**
     * Skips table entries in category 999 and sorts the rest alphabetically; it needs loadNames to
     * have filled eventNames.
     */
    public static List getVisibleNames()
    {
    	List names = new ArrayList();
    	
    	int index = 0;
    	for(String name : eventNames)
    	{
    		if(specs[index].category != 999)
    			names.add(name);
    		
    		index++;
    	}

    	Collections.sort(names);

    	return names;
    }
   
	public static boolean isEmailReceivedAction(String action)
	{	return getEmailPackage(action) != null; }
	/**
	 * action must be non-null. Returns the first email package whose action string matches
	 * exactly, or null if none match.
	 */
	public static String getEmailPackage(String action)
	{
		String packageName = null;
		
		for(String s : EmailPackages.packageNames)
		{
			if(action.equals(s + ".intent.action.EMAIL_RECEIVED"))
			{
				packageName = s;
				break;
			}
		}

		return packageName;
	}	
}
