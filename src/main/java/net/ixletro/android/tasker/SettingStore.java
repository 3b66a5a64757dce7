package net.ixletro.android.tasker;

import android.content.Context;
import android.provider.Settings;

/**
 * Writes a device setting picked by its action code (see ActionSpecs.getSettingKey) from the
 * text an action gives.
 */
public final class SettingStore
{
	// the text as the setting's int value, null if the code has no setting or the text no number
	public static Integer parse(Context context, int settingId, String text)
	{
		if (ActionSpecs.getSettingKey(settingId) == null)
		{
			TaskerLog.logWarn("SettingStore", "no setting for code " + settingId);
			return null;
		}
		Integer value = FileUtil.parseInt(text);
		if (value == null)
			TaskerLog.logWarn("SettingStore", "bad value for setting " + settingId + ": " + text);
		return value;
	}

	public static boolean store(Context context, int settingId, Integer value)
	{
		String key = ActionSpecs.getSettingKey(settingId);
		if (key == null || value == null)
			return false;
		try
		{
			return Settings.System.putInt(context.getContentResolver(), key, value);
		}
		catch (Exception e)
		{
			TaskerLog.logWarn("SettingStore", "store " + key + ": " + e.getMessage());
			return false;
		}
	}
}
