/*
 * Models a daily time window used as a condition. Each of the From and To bounds is either a fixed
 * hour and minute or the name of a variable whose stored value is read when needed, and an
 * optional repeat step in hours or minutes can be added. checkMatch sets the inherited active flag
 * from the current clock, and getNextCalTime works out when the window next needs checking. Both
 * resolve bounds through getFromHourMinute and getToHourMinute and treat a From later than To as a
 * window crossing midnight. State round-trips through PackedData, and an hour of -1 marks a
 * missing fixed bound.
 */
package net.ixletro.android.tasker;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.text.format.Time;

import java.util.Calendar;
import java.util.Set;

/***********************************************
 * time condition
 ***********************************************/
@SuppressWarnings("serial")
public class TimeCondition extends ContextBase implements ActionSerializable
{
	/**
	 * Fixed From hour 0-23, or -1 when unset; getFromHourMinute reads it, with fromMinute, only
	 * while fromVar is null.
	 */
	private int fromHour;
	private int fromMinute;
	private int toHour;
	private int toMinute;
	/**
	 * 0 means no repeat; checkMatch treats 1 as a step of repeatValue hours and 2 as a step of
	 * repeatValue minutes, while getNextCalTime and getDisplayName treat every non-1 value as
	 * minutes.
	 */
	private int repeatType = 0;
	private int repeatValue = 0;
	private String fromVar = null, toVar = null;

	public static int getCode()       { return 0x01; }
	public static String getTypeName() { return "Time"; }

	/**
	 * Starts with From and To both at the current hour and minute, which isEmptyRange reports as
	 * an empty range until a bound changes.
	 */
	TimeCondition()
	{
		super(1);

		final Calendar now = CalendarUtils.now();

		this.fromHour   = now.get(Calendar.HOUR_OF_DAY);
		this.fromMinute = now.get(Calendar.MINUTE);

		this.toHour     = this.fromHour;
		this.toMinute   = this.fromMinute;
	}

	public final boolean hasFrom()
	{
		return hasFromVar() || (this.fromHour != -1);
	}

	public final boolean hasToTime()
	{
		return hasToVar() || (this.toHour != -1);
	}

	public final boolean hasRepeat()
	{
		return (this.repeatType != 0);
	}

	/**
	 * Mirrors toPackedData: a "fromvar" or "tovar" key takes precedence over the fixed hour and
	 * minute keys, and "rep" falls back to 0 (no repeat) when absent because toPackedData omits it
	 * then.
	 */
	public TimeCondition(final PackedData pd)
	{
		super(1);

		pd.setTypeName(TimeCondition.getTypeName());

		if (pd.hasKey("fromvar"))
			this.fromVar = pd.getString("fromvar");
		else
		{
			this.fromHour   = pd.getInt("fh");
			this.fromMinute = pd.getInt("fm");
		}

		if (pd.hasKey("tovar"))
			this.toVar = pd.getString("tovar");
		else
		{
			this.toHour   = pd.getInt("th");
			this.toMinute = pd.getInt("tm");
		}

		this.repeatType  = pd.getIntOrDefault("rep", 0);
		this.repeatValue = pd.getInt("repval");

		super.loadFrom(pd);
	}

	@Override
	public final PackedData toPackedData(int version)
	{
		final PackedData p = new PackedData(TimeCondition.getTypeName(), TimeCondition.getCode());

		if (hasFromVar())
			p.putString("fromvar", this.fromVar);
		else
		{
			p.putInt("fh", this.fromHour);
			p.putInt("fm", this.fromMinute);
		}

		if (hasToVar())
			p.putString("tovar", this.toVar);
		else
		{
			p.putInt("th", this.toHour);
			p.putInt("tm", this.toMinute);
		}

		if (this.repeatType != 0)
		{
			p.putInt("rep", this.repeatType);
			p.putInt("repval", this.repeatValue);
		}

		super.saveTo(p);

		return p;
	}
	
	@Override
	public final ContextBase getParent()
	{
		return copy();
	}
	
	public final boolean hasFromVar()
	{
		return this.fromVar != null;
	}

	public final boolean hasToVar()
	{
		return this.toVar != null;
	}

	public final String getFromVar()
	{
		return this.fromVar;
	}

	public final String getToVar()
	{
		return this.toVar;
	}

	public final void clearToTime()
	{
		setToTime(-1, -1);
		setToVar(null);
	}

	public final void clearFromTime()
	{
		setFromTime(-1, -1);
		setFromVar(null);
	}

	/*-----------------------------------------------------------
	 * heart of time context matching
	 *-----------------------------------------------------------*/
	public final void checkMatch(Context c)
	{
		// called periodically to determine if context matches

		final Calendar now = CalendarUtils.now();
		// Cleared first so an unresolvable bound, or any failed test below, leaves the condition
		// inactive.
		active = false;

		final int[] specFvalues = getFromHourMinute(c),
		            specTvalues = getToHourMinute(c);

		int matchFh = -1, matchFm = 0;
		int matchTh = -1, matchTm = 0;

		// bad spec?
		if (specFvalues == null)
		{
			// A variable bound whose value is empty or not a valid time turns the whole check into
			// a no-op.
			TaskerLog.logInfo("TaskerContext", "skip match check, invalid From value in: " + getFromVar());
		}
		else if (specTvalues == null)
		{
			TaskerLog.logInfo("TaskerContext", "checkMatch: invalid To value in: " + getToVar());
		}
		else
		{
			final int hh = now.get(Calendar.HOUR_OF_DAY),
			          mm = now.get(Calendar.MINUTE);

			final int cmins = CalendarUtils.minutesOf(hh, mm);

			// Example with From 22:00 and To 06:00: at 03:00 (180, not after To's 360) From
			// becomes hour -2, giving the window -120..360; at 23:00 To becomes hour 30, giving
			// 1320..1800; at 12:00 the From test fails.
			if (isOvernight(c))
			{
				if (cmins <= getToAllMinutes(c))
				{
					// From is on the previous day
					matchFh = specFvalues[0] - 24;
					matchFm = specFvalues[1];
					matchTh = specTvalues[0];
					matchTm = specTvalues[1];
				}
				else
				{
					// To is on the next day
					matchFh = specFvalues[0];
					matchFm = specFvalues[1];
					matchTh = specTvalues[0] + 24;
					matchTm = specTvalues[1];
				}
			}
			else
			{
				// normal case
				matchFh = specFvalues[0];
				matchFm = specFvalues[1];
				matchTh = specTvalues[0];
				matchTm = specTvalues[1];
			}

			// check if it matches
			boolean match = (matchFh == -1) || (cmins >= CalendarUtils.minutesOf(matchFh, matchFm));
			if (match)
			{
				match = (matchTh == -1) || (cmins <= CalendarUtils.minutesOf(matchTh, matchTm));
				if (match)
				{
					// Steps count from fromMins, which is 0 when From is open; for minute steps,
					// From 08:00 every 45 minutes matches where (cmins - 480) % 45 == 0, at 08:00,
					// 08:45 and 09:30.
					int fromMins = (matchFh != -1 ? CalendarUtils.minutesOf(matchFh, matchFm) : 0);
					// Hour steps match only in the From minute of each step hour, e.g. From 08:15
					// every 2 hours matches 08:15 and 10:15 but not 09:15 or 10:16.
					if (this.repeatType == 1)
					{
						// repeat in hours: can only be within an hour step if On the hour exactly
						match = (mm == ((matchFh != -1) ? matchFm : 0))
						         &&
						         ((hh - matchFh) % this.repeatValue == 0);
					}
					else if (this.repeatType == 2)
					{
						// repeat by specified number of minutes starting at From time
						match = (cmins - fromMins) % this.repeatValue == 0;
					}
				}
			}

			if (match)
				active = true;
		}
	}

	/*-----------------------------------------------------------
	 * return from and to times , accounting for variable if used
	 *-----------------------------------------------------------*/
	private int[] getFromHourMinute(Context c)
	{
		// Returns {hour, minute}: the fixed fields (possibly -1 when unset) or the parsed variable
		// value, and null only when a variable cannot be parsed.
		int[] result = null;
		if (hasFromVar())
		{
			result = varToHourMinute(c, this.fromVar);
		}
		else
		{
			result = new int[] {this.fromHour, this.fromMinute};
		}
		return result;
	}

	private int[] getToHourMinute(Context c)
	{
		int[] result = null;
		if (hasToVar())
		{
			result = varToHourMinute(c, this.toVar);
		}
		else
		{
			result = new int[] {this.toHour, this.toMinute};
		}
		return result;
	}

	/*-----------------------------------------------------------
	 * validate and extract hours-minutes from variable
	 * value if valid time
	 *-----------------------------------------------------------*/
	private static int[] varToHourMinute(final Context c, final String varName)
	{
		int[] result = null;

		final String value = VariableStore.getStoredOrEmpty(c, varName);

		if (TextUtils.isEmpty(value))
			TaskerLog.logInfo("TaskerContext", "vhm: " + varName + ": no value");
		else
		{
			String str = value;

			// epoch seconds
			if (TextUtils.isDigitsOnly(str) && (str.length() >= 10) && (str.length() <= 11))
			{
				final Long l = FileUtil.parseLongOrNull(str);

				if (l == null)
				{
					TaskerLog.logWarn("TaskerContext", "varToHourMinute: bad epoch seconds value: " + str);
				}
				else
				{
					str = CalendarUtils.formatMillisAsTime(l * 1000);
				}
			}

			String[] parts = null;
			// '.' is tried before ':', and exactly two parts are required: "7.30" and "07:30" give
			// {7, 30}, while "07:30:00", "24:00" or "7:60" give null.
			if (str.indexOf('.') >= 0)
				parts = str.split("\\.");
			else if (str.indexOf(':') >= 0)
				parts = str.split("\\:");

			if ((parts != null) && (parts.length == 2))
			{
				final Integer h = FileUtil.parseIntOrNull(parts[0]);
				final Integer m = FileUtil.parseIntOrNull(parts[1]);

				if ((h != null) && (m != null) && (h >= 0) && (h <= 23) && (m >= 0) && (m <= 59))
					result = new int[] {h, m};
			}

			if (result == null)
				TaskerLog.logInfo("TaskerContext", "varValid: " + varName + ": bad format");
		}

		return result;
	}

	/*-----------------------------------------
	 * boolean isOvernight(Context c)
	 * situation where from is after to:
	 * to   now      from    to
	 * 00:00        06:00   22:00
	 * ------?------||-------------> day
	 * <-------------||-------?---->
	 *-----------------------------------------*/
	private boolean isOvernight(final Context c)
	{
		// The helpers resolve an invalid From to 0 and an invalid To to 1439, so an unparseable
		// variable never makes the window look overnight; From 22:00 (1320) with To 06:00 (360) is
		// overnight.
		return hasFrom() && hasToTime() && (getFromAllMinutes(c) > getToAllMinutes(c));
	}	
	
	/*-----------------
	 * repeat params
	 *-----------------*/
	public final int getRepeatType()
	{
		return this.repeatType;
	}

	public final int getRepeatValue()
	{
		return this.repeatValue;
	}

	public final void setRepeat(final int t, final int v)
	{
		this.repeatType  = t;
		this.repeatValue = v;
	}
	
	public final int getFromHour()
	{
		return fromHour;
	}
	
	public final int getFromMinute()
	{
		return fromMinute;
	}
	
	public final int getToHour()
	{
		return toHour;
	}

	public final int getToMinute()
	{
		return toMinute;
	}

	public final boolean isEmptyRange(final Context c)
	{
		if (hasRepeat())
			return true;

		if (hasFrom() && hasToTime())
		{
			final int[] fhm = getFromHourMinute(c),
			            thm = getToHourMinute(c);

			// Equal resolved bounds, such as a new condition's default where From equals To, count
			// as empty; a bound whose variable cannot be parsed does not.
			if ((fhm != null) && (thm != null) && (fhm[0] == thm[0]) && (fhm[1] == thm[1]))
				return true;
		}

		return false;
	}

   public final int getFromAllMinutes(final Context c)
   {
      int result = 0;

      if (hasFrom())
      {
         final int[] hm = getFromHourMinute(c);
         if (hm == null)
            TaskerLog.logInfo("TaskerContext", "getFromAllMinutes: invalid value");
         else
            result = CalendarUtils.minutesOf(hm[0], hm[1]);
      }
      else
         TaskerLog.logInfo("TaskerContext", "getFromAllMinutes: no from time, name " + getConnectionName()
                           + " hr: " + this.fromHour + " mn:" + this.fromMinute + " var: " + this.fromVar);

      return result;
   }

   public final int getToAllMinutes(final Context c)
   {
      // 23:59 if no valid To time
      int result = 24 * 60 - 1;

		if (hasToTime())
      {
         final int[] hm = getToHourMinute(c);

			if (hm == null)
				TaskerLog.logInfo("TaskerContext", "getToAllMinutes: invalid value");
         else
			   result = CalendarUtils.minutesOf(hm[0], hm[1]);
      }
		else
			TaskerLog.logInfo("TaskerContext", "getToAllMinutes: no to time specified");

      return result;
   }

	public final void setFromTime(int hour, int minute)
	{
		this.fromHour   = hour;
		this.fromMinute = minute;
		// Setting a fixed time drops any variable, and setFromVar does the reverse by setting the
		// fixed fields to -1, so the two forms stay exclusive.
		this.fromVar = null;
	}

	public final void setToTime(int hour, int minute)
	{
		this.toHour   = hour;
		this.toMinute = minute;
		this.toVar = null;
	}

	public final void setFromVar(String v)
	{
		this.fromVar = v;
		this.fromHour = this.fromMinute = -1;
	}

	public final void setToVar(String v)
	{
		this.toVar = v;
		this.toHour = this.toMinute = -1;
	}

	/*-----------------
	 * type
	 *-----------------*/
	@Override
	protected final AccessLevel getDefaultPrivacy()
	{
		return AccessLevel.Private;
	}

	public final TimeCondition copy()
	{
		return new TimeCondition(toPackedData(0));
	}

	public final void collectVariables(final Set varNames, final boolean readOnly, final boolean excludeTaskVars)
	{
		if (hasFromVar())
			VariableStore.scanNamesOrClear(this.fromVar, readOnly, varNames, false, excludeTaskVars);

		if (hasToVar())
			VariableStore.scanNamesOrClear(this.toVar, readOnly, varNames, false, excludeTaskVars);
	}

	public final boolean matchesVar(final String varName)
	{
		return (hasFromVar() && VariableStore.containsVarRef(this.fromVar, varName, true))
		       || (hasToVar() && VariableStore.containsVarRef(this.toVar, varName, true));
	}

	@Override
	public final String getDisplayName(final Resources r)
	{
		String sFrom = null, sTo = null, sRepeat = null;

		if (hasFrom())
		{
			if (hasFromVar())
				sFrom = this.fromVar;
			else
			{
				final Time ttFrom = new Time();
				// Time.set(second, minute, hour, monthDay, month, year) with a zero date serves
				// only to format the fixed time, e.g. 8:05 as "08:05".
				ttFrom.set(0, this.fromMinute, this.fromHour, 0, 0, 0);
				sFrom = ttFrom.format("%H:%M");
			}
		}

		if (hasRepeat())
		{
			final String sEvery = ResourceUtil.getText(r, 568);

			sRepeat = (this.fromHour == -1 ? sEvery : sEvery.toLowerCase()) + " " + this.repeatValue;

			if (this.repeatType == 1)
				sRepeat += r.getString(R.string.abbr_hour);
			else
				sRepeat += r.getString(R.string.abbr_minute);
		}

		if (hasToTime())
		{
			String sToLabel = ResourceUtil.getText(r, 1559);

			if ((sRepeat == null) && (sFrom == null))
				sToLabel = sToLabel.toLowerCase();

			sToLabel += " ";

			if (hasToVar())
				sTo = sToLabel + this.toVar;
			else
			{
				final Time ttTo = new Time();
				ttTo.set(0, this.toMinute, this.toHour, 0, 0, 0);
				sTo = sToLabel + ttTo.format("%H:%M");
			}
		}

		String s = "";

		if (sFrom != null)
		{
			s = ResourceUtil.getText(r, 1831) + " " + sFrom;
		}

		if (sRepeat != null)
		{
			if (s != null)
				s += " ";
			s += sRepeat;
		}

		if (sTo != null)
		{
			// when From and To are the same fixed time, only the From time is shown
			if ((sFrom == null) || (this.fromVar != null) || (this.fromHour != this.toHour) || (this.fromMinute != this.toMinute))
			{
				if (s != null)
					s += " ";
				// sFrom is reused to hold the joined text; when From and To are the same fixed
				// time it still holds the bare From time, so the result is just "08:00" without
				// the From label.
				sFrom = s + sTo;
			}

			s = sFrom.trim();
		}

		return s;
	}

	@Override
	public int compareTo(Object o)
	{
		// Orders only against other TimeConditions, any other class comparing equal; unnamed
		// conditions sort before named ones, names compare case-insensitively, then repeat-only
		// conditions, From and To decide.
		final int GT = 1, LT = -1, EQ = 0;

		ContextBase other = (ContextBase) o;

		int result = EQ;

		if (other.getClass() == TimeCondition.class)
		{
			if (other.hasConnectionName())
			{
				if (! hasConnectionName())
					result = LT;
				else
					result = getConnectionName().compareToIgnoreCase(other.getConnectionName());
			}
			else if (hasConnectionName())
				result = GT;
			else
			{
				TimeCondition otherTime = (TimeCondition) other;

				if (hasRepeat() && !hasFrom() && !hasToTime())
				{
					result = otherTime.hasRepeat() && !otherTime.hasFrom() && !otherTime.hasToTime() ? GT : LT;
				}
				else if (hasFrom())
				{
					if (!otherTime.hasFrom())
						result = GT;
					else if (otherTime.hasFromVar())
					{
						result = hasFromVar() ? this.fromVar.compareToIgnoreCase(otherTime.fromVar) : LT;
					}
					else if (!hasFromVar())
					{
						// Compares the other's minutes against this one's, so this at 09:00
						// against other at 08:00 gives a negative result and later From times sort
						// first.
						result = (new Integer(CalendarUtils.minutesOf(otherTime.fromHour, otherTime.fromMinute)))
						         .compareTo(CalendarUtils.minutesOf(this.fromHour, this.fromMinute));
					}
					else
						result = GT;
				}
				else if (hasToTime())
				{
					if (!otherTime.hasToTime())
						result = GT;
					else if (otherTime.hasToVar())
					{
						result = hasToVar() ? this.toVar.compareToIgnoreCase(otherTime.toVar) : LT;
					}
					else if (!hasToVar())
					{
						result = (new Integer(CalendarUtils.minutesOf(otherTime.toHour, otherTime.toMinute)))
						         .compareTo(CalendarUtils.minutesOf(this.toHour, this.toMinute));
					}
					else
						result = GT;
				}
			}
		}

		return result;
	}

	/*---
	 * return the next Calendar time at which the time spec should be checked,
	 * based on the hour and minute of 'from'
	 * if ti is null, or its values are invalid, midnight of the next day
	 ---*/
	public static Calendar getNextCalTime(final Context c,
	                                      final Calendar from,
	                                      final TimeCondition ti,
	                                      final int limitStarts,
	                                      final int mode)
	{
		// Only the hour and minute of from are used; the result is built on the Calendar returned
		// by CalendarUtils.now(), and the defaults of 00:00 stand when ti is null or From is
		// missing.
		int fh = from.get(Calendar.HOUR_OF_DAY),
		    fm = from.get(Calendar.MINUTE);

		int resultHours = 0, resultMins = 0;
		boolean roundUp = false,
		        incrDay = false;

		if (ti == null)
		{
			incrDay = true;
		}
		else
		{
			final int[] fhm = ti.getFromHourMinute(c),
			            thm = ti.getToHourMinute(c);

			final int nowMins = CalendarUtils.minutesOf(fh, fm);

			if ((fhm == null) || (thm == null))
			{
				TaskerLog.logInfo("TaskerContext", "getNextCalTime: invalid value(s)");
				incrDay = true;
			}
			else
			{
				int endHours, endMins;

				if (ti.isOvernight(c))
				{
					// Same split as checkMatch; an hour outside 0-23, such as 30 for 06:00,
					// reaches Calendar.set below, where a lenient Calendar rolls it into the
					// adjacent day.
					if (nowMins <= ti.getToAllMinutes(c))
					{
						// From is on the previous day
						resultHours = fhm[0] - 24;
						resultMins  = fhm[1];
						endHours    = thm[0];
						endMins     = thm[1];
					}
					else
					{
						// To is on the next day
						resultHours = fhm[0];
						resultMins  = fhm[1];
						endHours    = thm[0] + 24;
						endMins     = thm[1];
					}
				}
				else
				{
					// missing From is start of day, missing To is end of day
					if (ti.hasFrom())
					{
						resultHours = fhm[0];
						resultMins  = fhm[1];
					}

					if (ti.hasToTime())
					{
						endHours = thm[0];
						endMins  = thm[1];
					}
					else
					{
						endHours = 23;
						endMins  = 59;
					}
				}

				// Example with From 08:00 and To 17:00: at 07:00 the result is 08:00 today, at
				// 18:00 it is 08:00 tomorrow, and at 12:00 without repeat it is 17:01.
				final int startAllMins = CalendarUtils.minutesOf(resultHours, resultMins),
				          endAllMins   = CalendarUtils.minutesOf(endHours, endMins);

				// before From: next time is From today
				if (nowMins >= startAllMins)
				{
					if (nowMins > endAllMins)
					{
						// after To: From on the next day
						incrDay = true;
					}
					else if (ti.hasRepeat())
					{
						// first repeat step from From that isn't in the past
						int repeatMins = (ti.getRepeatType() == 1) ? ti.getRepeatValue() * 60 : ti.getRepeatValue();
						// Steps forward from From until not in the past: From 08:00 every 45
						// minutes at 09:10 (550) goes 480, 525, 570, giving 09:30; a step past To
						// moves to the next day's From.
						int newMins = startAllMins;

						while (newMins < nowMins)
							newMins += repeatMins;

						if (newMins > endAllMins)
						{
							incrDay = true;
						}
						else
						{
							resultHours = newMins / 60;
							resultMins  = newMins % 60;
							// When now falls exactly on a step, that step is the current one, so
							// the next check moves one minute later.
							roundUp = (newMins == nowMins);
						}
					}
					else
					{
						// within range without repeat: just after To
						roundUp = true;
						resultMins  = endMins;
						resultHours = endHours;
					}
				}
			}
		}

		final Calendar result = CalendarUtils.now();

		result.set(Calendar.HOUR_OF_DAY, resultHours);
		result.set(Calendar.MINUTE,      resultMins);

		result.set(Calendar.SECOND, 0);
		result.set(Calendar.MILLISECOND, 0);

		if (incrDay)
			result.add(Calendar.DAY_OF_MONTH, 1);

		if (roundUp)
			result.add(Calendar.MINUTE, 1);

		return result;
	}
}
