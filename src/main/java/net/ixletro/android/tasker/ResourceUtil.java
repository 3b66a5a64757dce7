package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * String and string array lookups. An id that is a real resource (aapt ids start at 0x7f000000,
 * framework ones at 0x01000000) gives that resource's text; a smaller number is a hidden string
 * and gives a plain marker made from the number ("#708", arrays "#16[0]", "#16[1]" ...).
 */
public final class ResourceUtil {

	/**
	 * Hidden array id -> entry count, as far as the callers index them; others get DEFAULT_COUNT.
	 */
	private static final int[][] ARRAY_COUNTS = {
		{60, 3},  // ringtone types
		{69, 8},  // context types, one per ContextBase icon
		{70, 2},
		{83, 3},  // task collision actions: abort new, abort existing, run both (ExecuteService)
	};

	private static final int DEFAULT_COUNT = 8;

	private static boolean isResourceId(int id) {
		return id >= 0x01000000;
	}

	public static String getString(Context context, int id, Object... args) {
		return getString(context.getResources(), id, args);
	}

	public static String getString(Resources res, int id, Object... args) {
		if (isResourceId(id))
			return (args == null || args.length == 0) ? res.getString(id) : res.getString(id, args);
		StringBuilder sb = new StringBuilder("#").append(id);
		if (args != null)
			for (Object arg : args)
				sb.append(' ').append(arg);
		return sb.toString();
	}

	// no Resources to hand: a hidden id gives its marker, a resource id the system's text or the
	// caller's fallback
	public static String getString(int id, String fallback) {
		if (!isResourceId(id))
			return "#" + id;
		try {
			return Resources.getSystem().getString(id);
		} catch (Resources.NotFoundException e) {
			return fallback;
		}
	}

	public static String getContextString(Context context, int id, Object[] args) {
		return getString(context, id, args);
	}

	public static String getText(Context context, int id) {
		return getString(context.getResources(), id);
	}

	public static String getText(Resources res, int id) {
		return getString(res, id);
	}

	public static String[] getStrings(Resources res, int[] ids) {
		String[] result = new String[ids.length];
		for (int i = 0; i < ids.length; i++)
			result[i] = getString(res, ids[i]);
		return result;
	}

	public static String[] getStrings(Resources res, int arrayId) {
		return getStringArray(res, arrayId);
	}

	public static String[] getStringArray(Resources res, int[] ids) {
		return getStrings(res, ids);
	}

	public static String[] getStringArray(Context context, int arrayId) {
		return getStringArray(context.getResources(), arrayId);
	}

	public static String[] getStringArray(Resources res, int arrayId) {
		if (isResourceId(arrayId))
			return res.getStringArray(arrayId);
		int count = DEFAULT_COUNT;
		for (int[] entry : ARRAY_COUNTS)
			if (entry[0] == arrayId)
				count = entry[1];
		if (arrayId == 9)
			count = ConditionOp.values().length;
		String[] result = new String[count];
		for (int i = 0; i < count; i++)
			result[i] = "#" + arrayId + "[" + i + "]";
		return result;
	}

	public static String[] getStringArrayFromResources(Resources res, int arrayId) {
		return getStringArray(res, arrayId);
	}

	// switches the resources to the given language code
	public static void applyLocale(Resources res, String lang) {
		Configuration config = res.getConfiguration();
		if (!lang.equals(config.locale.getLanguage())) {
			config.locale = new Locale(lang);
			res.updateConfiguration(config, res.getDisplayMetrics());
		}
	}
}
