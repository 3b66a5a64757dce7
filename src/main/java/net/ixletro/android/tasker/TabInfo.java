/*
 * Holds one tab's settings: a tab type stored as an ordinal, a visibility flag and an optional
 * IconSource, all read back from PackedData under short keys. Static loaders fill a
 * caller-supplied array, either from preferences keys "tib0", "tib1" and so on, or from a packed
 * file keyed by array index. A static map shared by all instances collects "pid,id" strings per
 * tab type until clearPidMap drops it.
 */
package net.ixletro.android.tasker;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class TabInfo
{
	private IconSource tabData = null;
	/**
	 * Defaults to the User ordinal, so a TabInfo with no stored data counts as a user tab.
	 */
	private int tabType = TabType.User.ordinal();
	
	
	
	private boolean visible = false;
	
	private static Map pidsByTab = null; // int tab type -> ArrayList(String) of pid,id
	
	public TabInfo()
	{
	}

	private TabInfo(final PackedData p)
	{
		// Keys are "s" for type and "v" for visibility; "i" holds the nested icon data only when
		// present.
		tabType = p.getInt("s");
		visible = p.getBoolean("v");
		
		if (p.has("i"))
			this.tabData = new IconSource(p.getPackedData("i"));
	}
	
	public static void recordPid(final int pid, final int tabType, final int id)
	{
		// An id of -1 is ignored, so no entry is added for it.
		if (id == -1)
			return;
		
		if (pidsByTab == null)
			pidsByTab = new HashMap();
		
		if (!pidsByTab.containsKey(tabType))
		{
			ArrayList<String> pids = new ArrayList<String>();
			pidsByTab.put(tabType, pids);
		}
		
		TaskerLog.logInfo("TABS", "pid " + pid + " -> " + tabType + "/" + id);
		((ArrayList)pidsByTab.get(tabType)).add(String.valueOf(pid) + "," + String.valueOf(id));
	}
	
	public static void clearPrefs(final SharedPreferences prefs)
	{
		SharedPreferences.Editor ed = prefs.edit();
		
		// Always removes exactly seven keys, "tib0" through "tib6", whatever array size was
		// loaded.
		for (int i=0; i<= 6; i++)
			ed.remove("tib" + i);
		
		ed.commit();		
	}
	public static void loadFromPrefs(final SharedPreferences prefs, final TabInfo[] tibArr)
	{
		for (int i=0; i<tibArr.length; i++)
		{
			String prefsName = "tib" + i;
			// Missing keys yield a default TabInfo, so every slot ends up non-null.
			if (prefs.contains(prefsName))
			{
				final String ds = prefs.getString(prefsName, "");

				PackedData pd = new PackedData(ds);
				tibArr[i] = new TabInfo(pd);
			}
			else
				tibArr[i] = new TabInfo();
		}
	}
	
	public static void deleteFile(final File dataFileDir, final String name)
	{
		// clean up old file used to store these

		File infoFile = new File(dataFileDir, name);
		boolean ok = true;
		if (infoFile.exists())
			ok = infoFile.delete();

		if (!ok)
			TaskerLog.logWarn("TabInfo", "failed to delete old tabinfo file " + name);
	}
	
	public static boolean loadFromFile(final File dataFileDir, final String name, final TabInfo[] tibArr)
	{
		boolean ok = false;
		if (dataFileDir != null)
		{
			File infoFile = new File(dataFileDir, name);
			if (infoFile.exists())
			{
				PackedData pd = new PackedData(infoFile);
				// Empty packed data leaves the array untouched and the method returns false.
				if (!pd.isEmpty())
				{
					try
					{
						for (int i=0; i<tibArr.length; i++)
						{
							String key = String.valueOf(i);
							if (pd.has(key))
								tibArr[i] = new TabInfo(pd.getPackedData(key));
							else
								tibArr[i] = new TabInfo();
						}
						ok = true;
					}
					catch (Exception e)
					{
						// Slots filled before the exception keep their new values even though
						// false is returned.
						TaskerLog.logErrorThrowable("TabInfo", "fromPackedObject", e);
						ok = false;
					}
				}
			}
		}
		return ok;
	}

	public static Map getPidsByTab()
	{
		return pidsByTab;
	}
	public static void clearPidMap()
	{
		pidsByTab = null;
	}

	public final boolean isVisible()
	{
		return visible;
	}
	public final boolean hasTabData()
	{
		return tabData != null;
	}
	public final int getTabType()
	{
		return tabType;
	}
	
	public final IconSource getTabData()
	{
		// Lazily creates an empty IconSource, so hasTabData reports true after any call here.
		if (tabData == null)
			tabData = new IconSource();

		return tabData;
	}
}
