/*
 * Formats clock times for display, logs and timestamps, and reads and writes the device calendar
 * through content providers. Every read goes through query, which turns a failing provider into
 * null so that each caller skips it. getCalendarMap builds a sorted name-to-id map, and
 * insertEvent scans it for the first calendar the spec matches. getEventValues filters event rows
 * by the same specMatches rule. Times passed in are seconds and are multiplied by 1000 for the
 * provider's milliseconds.
 */
package net.ixletro.android.tasker;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

/**
 * Clock times and dates, and the device's calendar provider. A calendar spec is "account:name"
 * or "name"; several specs are joined by '/'.
 */
public final class CalendarUtils {

	// calendar provider authorities; a source id indexes this array
	private static final String[] PROVIDERS = {CalendarContract.AUTHORITY, "calendar"};

	/**
	 * A new Calendar at the current time in the default time zone and locale, so callers may
	 * change it freely.
	 */
	public static Calendar now() {
		return Calendar.getInstance();
	}

	public static Calendar getCalendar() {
		return now();
	}

	/**
	 * Minutes since midnight; for example, 7 hours 30 minutes gives 450.
	 */
	public static int minutesOf(int hours, int minutes) {
		return hours * 60 + minutes;
	}

	public static String formatTime(Calendar cal) {
		// Zero-padded 24-hour time with a dot: 9:05 gives "09.05".
		return String.format("%02d.%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	public static String formatTime(long millis, boolean withSeconds) {
		Calendar cal = now();
		cal.setTimeInMillis(millis);
		return withSeconds ? formatLogTime(cal) : formatTime(cal);
	}

	// H.MM, as TimeCondition reads times back
	public static String formatMillisAsTime(long millis) {
		Calendar cal = now();
		cal.setTimeInMillis(millis);
		// Unlike formatTime, the hour is not padded: 9:05 gives "9.05".
		return cal.get(Calendar.HOUR_OF_DAY) + "." + String.format("%02d", cal.get(Calendar.MINUTE));
	}

	public static String formatLogTime(Calendar cal) {
		return formatTime(cal) + "." + String.format("%02d", cal.get(Calendar.SECOND));
	}

	public static String formatTimestamp(Calendar cal) {
		// The result is YYYYMMDD, a space, then HH.MM.SS; the +1 is needed because Calendar.MONTH
		// is zero-based.
		return String.format("%04d%02d%02d ", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH)) + formatLogTime(cal);
	}

	public static String formatDate(Context context, Calendar cal) {
		return DateFormat.getDateFormat(context).format(cal.getTime());
	}

	public static int getProviderCount() {
		return PROVIDERS.length;
	}

	public static boolean isProviderInstalled(PackageManager pm, int source) {
		// source must be from 0 to getProviderCount() - 1, and the provider counts as installed
		// when the package manager resolves its authority.
		return pm.resolveContentProvider(PROVIDERS[source], 0) != null;
	}

	// the calendar name of a spec, null if it has none
	public static String getCalendarName(String spec) {
		// With no ':', indexOf gives -1 and the whole spec is kept, so "work:Home" and "Home" both
		// give "Home". "work:" trims to empty and yields null.
		String name = spec.substring(spec.indexOf(':') + 1).trim();
		return name.length() == 0 ? null : name;
	}

	// calendars live in the standard provider; a spec with an empty account part names no source
	public static int getSourceId(String spec) {
		return spec.startsWith(":") ? -1 : 0;
	}

	public static Map getCalendars(ContentResolver cr, int source, boolean visibleOnly, boolean withAccount) {
		return getCalendarMap(cr, source, visibleOnly, withAccount);
	}

	/**
	 * Calendar name ("account:name" with withAccount) -> calendar id, from one source or, for -1,
	 * from every provider.
	 */
	public static Map getCalendarMap(ContentResolver cr, int source, boolean visibleOnly, boolean withAccount) {
		// A TreeMap keeps names sorted, so insertEvent's first match is the alphabetically lowest
		// name. A name seen twice keeps the id of the later row or provider.
		Map result = new TreeMap();
		for (int i = 0; i < PROVIDERS.length; i++) {
			// A source of -1 walks every provider; any other value keeps only that index.
			if (source != -1 && source != i)
				continue;
			Cursor c = query(cr, Uri.parse("content://" + PROVIDERS[i] + "/calendars"),
					new String[] {CalendarContract.Calendars._ID, CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
							CalendarContract.Calendars.ACCOUNT_NAME, CalendarContract.Calendars.VISIBLE},
					visibleOnly ? CalendarContract.Calendars.VISIBLE + "=?" : null, visibleOnly ? new String[] {"1"} : null);
			// An absent or refusing provider is skipped rather than ending the scan.
			if (c == null)
				continue;
			while (c.moveToNext())
				result.put(withAccount ? c.getString(2) + ":" + c.getString(1) : c.getString(1), Long.valueOf(c.getLong(0)));
			c.close();
		}
		return result;
	}

	public static List getTitles(ContentResolver cr, String calendarSpec) {
		return getEventValues(cr, calendarSpec, CalendarContract.Events.TITLE);
	}

	public static List getLocations(ContentResolver cr, String calendarSpec) {
		return getEventValues(cr, calendarSpec, CalendarContract.Events.EVENT_LOCATION);
	}

	// the distinct values of one event column, from the calendars that the spec names (all if empty)
	private static List getEventValues(ContentResolver cr, String calendarSpec, String column) {
		List result = new ArrayList();
		Cursor c = query(cr, CalendarContract.Events.CONTENT_URI,
				new String[] {column, CalendarContract.Events.CALENDAR_DISPLAY_NAME}, null, null);
		if (c == null)
			return result;
		while (c.moveToNext()) {
			String value = c.getString(0);
			// Skips null and empty values and duplicates (found with a linear contains), and keeps
			// only rows whose calendar display name the spec matches.
			if (value != null && value.length() > 0 && !result.contains(value) && specMatches(calendarSpec, c.getString(1)))
				result.add(value);
		}
		c.close();
		return result;
	}

	private static boolean specMatches(String specs, String calendarName) {
		// A null or blank spec matches every calendar.
		if (specs == null || specs.trim().length() == 0)
			return true;
		// "a:Home/Work" tries "Home" then "Work", ignoring case; a part whose name is empty never
		// matches.
		for (String spec : specs.split("/")) {
			String name = getCalendarName(spec);
			if (name != null && name.equalsIgnoreCase(calendarName))
				return true;
		}
		return false;
	}

	/**
	 * Adds an event to the calendar that the spec names (the first calendar if it names none);
	 * start and length are in seconds.
	 */
	public static boolean insertEvent(ContentResolver cr, long startSecs, long lengthSecs, String calendarSpec,
			String title, String description, String location, boolean allDay, boolean available) {
		Long calendarId = null;
		// Keys here are bare display names without an account, so only the name part of each spec
		// is compared.
		Map calendars = getCalendarMap(cr, -1, false, false);
		for (Object o : calendars.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			// The null check keeps the first match in sorted order. If the spec names no existing
			// calendar, calendarId stays null and no insert is tried.
			if (calendarId == null && specMatches(calendarSpec, (String) e.getKey()))
				calendarId = (Long) e.getValue();
		}
		if (calendarId == null)
			return false;
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
		// Provider times are milliseconds: a start of 3600 s and a length of 1800 s give DTSTART
		// 3600000 and DTEND 5400000.
		values.put(CalendarContract.Events.DTSTART, startSecs * 1000);
		values.put(CalendarContract.Events.DTEND, (startSecs + lengthSecs) * 1000);
		values.put(CalendarContract.Events.TITLE, title);
		values.put(CalendarContract.Events.DESCRIPTION, description);
		values.put(CalendarContract.Events.EVENT_LOCATION, location);
		values.put(CalendarContract.Events.ALL_DAY, allDay ? 1 : 0);
		values.put(CalendarContract.Events.AVAILABILITY,
				available ? CalendarContract.Events.AVAILABILITY_FREE : CalendarContract.Events.AVAILABILITY_BUSY);
		// The event is stored in the device's default time zone.
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		try {
			return cr.insert(CalendarContract.Events.CONTENT_URI, values) != null;
		} catch (Exception e) {
			TaskerLog.logErrorThrowable("Cal", "insertEvent", e);
			return false;
		}
	}

	// the events that are on at the given time (seconds), as TimedText (title, description, location)
	public static List getCurrentEvents(Context context, long nowSecs) {
		List result = new ArrayList();
		Uri.Builder b = CalendarContract.Instances.CONTENT_URI.buildUpon();
		// Instances are queried over a one-millisecond window that starts at nowSecs, so only
		// instances spanning that instant come back.
		ContentUris.appendId(b, nowSecs * 1000);
		ContentUris.appendId(b, nowSecs * 1000 + 1);
		Cursor c = query(context.getContentResolver(), b.build(),
				new String[] {CalendarContract.Instances.TITLE, CalendarContract.Instances.DESCRIPTION,
						CalendarContract.Instances.EVENT_LOCATION, CalendarContract.Instances.BEGIN, CalendarContract.Instances.END},
				null, null);
		if (c == null)
			return result;
		while (c.moveToNext()) {
			// The instance's begin and end, in milliseconds, replace whatever times the
			// constructor set.
			TimedText t = new TimedText(c.getString(0), c.getString(1), c.getString(2), 0, 0, "");
			t.startTime = c.getLong(3);
			t.endTime = c.getLong(4);
			result.add(t);
		}
		c.close();
		return result;
	}

	// null when the provider is missing or refuses
	private static Cursor query(ContentResolver cr, Uri uri, String[] projection, String selection, String[] args) {
		try {
			// No sort order is asked for, so rows arrive in the provider's order.
			return cr.query(uri, projection, selection, args, null);
		} catch (Exception e) {
			TaskerLog.logWarn("Cal", "query " + uri + ": " + e);
			return null;
		}
	}
}
