/*
 * Holds a day condition made of three integer sets: months, weekdays and days of the month.
 * updateEnabled checks today's date against each non-empty set, and getDisplayName builds a
 * readable phrase from string resources. serialize and the PackedData constructor store the sets
 * under mnth, wday and mday alongside base-class state. copy and getParent rebuild instances
 * through that round trip. compareTo orders instances by connection name, then by which sets are
 * used and how large they are.
 */
package net.ixletro.android.tasker;

import android.content.res.Resources;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

public class DayRepeat extends ContextBase
implements ActionSerializable
{
    /**
     * The sets hold Integers in Calendar numbering, as updateEnabled reads them: months as
     * Calendar.MONTH (0 to 11), weekdays as DAY_OF_WEEK (1 to 7), and month days as DAY_OF_MONTH,
     * with 32 meaning the month's last day. An empty set places no restriction.
     */
    private Set months, weekdays, monthDays;

    /**
     * Starts with all sets empty, so updateEnabled finds the condition active on every date until
     * days are set.
     */
    DayRepeat()
    {
        super(2);

        weekdays = new HashSet();
        monthDays = new HashSet();
        months = new HashSet();

        return;
    }

    // keep these in sync with constants in Calendar
    public static final int monthNameIds[] = 
        {
            R.string.short_month_name_jan,
            R.string.short_month_name_feb,
            R.string.short_month_name_mar,
            R.string.short_month_name_apr,
            R.string.short_month_name_may,
            R.string.short_month_name_jun,
            R.string.short_month_name_jul,
            R.string.short_month_name_aug,
            R.string.short_month_name_sep,
            R.string.short_month_name_oct,
            R.string.short_month_name_nov,
            R.string.short_month_name_dec
        };

    /**
     * Indexed by DAY_OF_WEEK minus one, because Calendar.SUNDAY is 1: a stored 1 picks the Sunday
     * name and 7 the Saturday name.
     */
    public static final int[] weekdayNameIds =
        {
            R.string.short_weekday_name_sun,
            R.string.short_weekday_name_mon,
            R.string.short_weekday_name_tue,
            R.string.short_weekday_name_wed,
            R.string.short_weekday_name_thu,
            R.string.short_weekday_name_fri,
            R.string.short_weekday_name_sat
        };

    // last entry is used for "last day of month"
    //@formatter:off
    private static final int ordinalNameIds[] =
        {
            R.string.ordinal_1, R.string.ordinal_2, R.string.ordinal_3,
            R.string.ordinal_4, R.string.ordinal_5, R.string.ordinal_6,
            R.string.ordinal_7, R.string.ordinal_8, R.string.ordinal_9,
            R.string.ordinal_10, R.string.ordinal_11, R.string.ordinal_12,
            R.string.ordinal_13, R.string.ordinal_14, R.string.ordinal_15,
            R.string.ordinal_16, R.string.ordinal_17, R.string.ordinal_18,
            R.string.ordinal_19, R.string.ordinal_20, R.string.ordinal_21,
            R.string.ordinal_22, R.string.ordinal_23, R.string.ordinal_24,
            R.string.ordinal_25, R.string.ordinal_26, R.string.ordinal_27,
            R.string.ordinal_28, R.string.ordinal_29, R.string.ordinal_30,
            R.string.ordinal_31, 473
        };
    //@formatter:on

    public DayRepeat(PackedData _data)
    {
        super(2);

        // Reads exactly the keys that serialize writes, so the two must change together.
        _data.checkType("Day");

        months = _data.getIntegerSet("mnth");
        weekdays = _data.getIntegerSet("wday");
        monthDays = _data.getIntegerSet("mday");

        super.loadFrom(_data);

        return;
    }

    private int weekdayCount() { return weekdays.size(); }

    private int monthDayCount() { return monthDays.size(); }

    public static String getTypeName()
    {
        return "Day";
    }

    public static String getMonthName(Resources _res, int _index)
    {
        return ResourceUtil.getString(_res, monthNameIds[_index]);
    }

    public static int getVersion()
    {
        return 1;
    }

    public static String getOrdinalName(Resources _res, int _index)
    {
        return ResourceUtil.getString(_res, ordinalNameIds[_index]);
    }

    /**
     * Lowercases a resource string and pads it with one space on each side; a resource reading "X
     * Y" becomes " x y ".
     */
    private static String getSpacedLowercase(Resources _res, int _resId)
    {
        return new String(" " + ResourceUtil.getString(_res, _resId).toLowerCase()
                + " ");
    }

    private boolean hasMonths()
    {
        return months.size() > 0;
    }

    private boolean hasWeekdays()
    {
        return weekdays.size() > 0;
    }

    private boolean hasMonthDays()
    {
        return monthDays.size() > 0;
    }

    private int monthCount() { return months.size(); }

    /**
     * Builds three parts, each from a sorted array of its set: weekday names, then day ordinals,
     * then month names. Items are joined with ", ", except the last item, which gets spaced
     * resource 1847. For example, weekdays {2, 4, 6} give names at indices 1, 3 and 5 as "a, b"
     * plus that joiner plus "c". Empty sets give "".
     */
    @Override
    public final String getDisplayName(Resources _res)
    {
        int i, j;
        String dName;
        final Integer dummy[] = {};
        Integer iDays[], iwDays[], iMonths[];

        dName = new String();

        iwDays = (Integer[]) weekdays.toArray(dummy);
        Arrays.sort(iwDays);

        iDays = (Integer[]) monthDays.toArray(dummy);
        Arrays.sort(iDays);

        iMonths = (Integer[]) months.toArray(dummy);
        Arrays.sort(iMonths);

        for (i = 0; i < iwDays.length; i++)
        {
            int n;
            n = iwDays[i];
            if (i > 0)
                if (i == iwDays.length - 1) // conjunction
                    dName += getSpacedLowercase(_res, 1847);
                else
                    dName += ", ";
            dName += _res.getString(weekdayNameIds[n - 1]);
        }

        // Month days get the lead-in resource 928. After weekdays it is spaced and lowercased;
        // when the phrase starts here it is used as written, followed by one space.
        if (iDays.length > 0)
        {
            if (iwDays.length > 0)
                dName += getSpacedLowercase(_res, 928) ;
            else
                dName += ResourceUtil.getString(_res, 928) + " ";
        }

        for (j = 0; j < iDays.length; j++)
        {
            int n;
            n = iDays[j];
            if (j > 0)
                if (j == iDays.length - 1) // conjunction
                    dName += getSpacedLowercase(_res, 1847);
                else
                    dName += ", ";
            // Day n uses ordinal index n - 1, so stored day 32 picks the final table entry.
            dName += getOrdinalName(_res, n - 1);
        }

        // Months get a joining word only if something comes before them: 641 after month days, 814
        // after weekdays alone. A months-only phrase is just the list.
        if (dName.length() > 0)
            if (iMonths.length > 0)
            {
                if (iDays.length > 0)
                    dName += getSpacedLowercase(_res, 641);
                else
                    dName += getSpacedLowercase(_res, 814);
            }

        for (j = 0; j < iMonths.length; j++)
        {
            int n = iMonths[j];
            if (j > 0)
                if (j == iMonths.length - 1) // conjunction
                    dName += getSpacedLowercase(_res, 1847);
                else
                    dName += ", ";
            // Calendar.MONTH values 0 to 11 index monthNameIds directly, with no offset.
            dName += getMonthName(_res, n);
        }

        return dName;
    }

    /**
     * A null argument becomes a new empty set. A non-null set is stored as the same object, so the
     * caller's later changes show here and in the getters.
     */
    public final void setDays(Set _months, Set _weekdays, Set _monthDays)
    {
        months = (_months == null ? new HashSet() : _months);
        weekdays = (_weekdays == null ? new HashSet() : _weekdays);
        monthDays = (_monthDays == null ? new HashSet() : _monthDays);

        return;
    }

    public final Set getWeekdays()
    {
        return weekdays;
    }

    /**
     * Returns 0 for a ContextBase whose class is not exactly DayRepeat. Otherwise connection names
     * decide first: a named instance sorts after an unnamed one, and two named ones compare
     * case-insensitively.
     */
    @Override
    public int compareTo(Object _right) // returns int<0 if less than
    {
        ContextBase r = (ContextBase) _right;
        boolean noMoreTests;
        int res = 0;

        noMoreTests = false;

        if (r.getClass() != DayRepeat.class)
            noMoreTests = true;

        if (noMoreTests == false)
            if (r.hasConnectionName() == true)
            {
                if (this.hasConnectionName() == false)
                    res = -1;
                else
                    res = this.getConnectionName().compareToIgnoreCase(r
                            .getConnectionName());
                noMoreTests = true;
            }

        if (noMoreTests == false)
            if (this.hasConnectionName() == true)
            {
                res = 1;
                noMoreTests = true;
            }

        // This instance's first non-empty set, checked in the order weekdays, month days, months,
        // picks the branch. Weekdays: compare sizes if the other has weekdays, else 1. Month days:
        // compare sizes if the other has month days, else -1 if it has weekdays, else 1. Months:
        // -1 if the other has weekdays or month days, a size comparison if it has months, else 0.
        // No sets gives 0. For example, weekdays {2, 3} against {5} compare 2 with 1, giving a
        // positive result.
        if (noMoreTests == false)
            // compare by which day sets are used, then by their sizes
        {
            DayRepeat other;
            other = (DayRepeat) _right;

            if (this.hasWeekdays() == true)
            {
                if (other.hasWeekdays() == true)
                {
                    Integer li, ri;
                    li = new Integer(this.weekdayCount());
                    ri = new Integer(other.weekdayCount());
                    res = li.compareTo(ri);
                } else
                    res = 1;
            } else if (this.hasMonthDays() == true)
            {
                if (other.hasMonthDays() == true)
                {
                    Integer li, ri;
                    li = new Integer(this.monthDayCount());
                    ri = new Integer(other.monthDayCount());
                    res = li.compareTo(ri);
                } else if (other.hasWeekdays() == true)
                    res = -1;
                else
                    res = 1;
            } else if (this.hasMonths() == true)
            {
                if (other.hasWeekdays() == true)
                    res = -1;
                else if (other.hasMonthDays() == true)
                    res = -1;
                else if (other.hasMonths() == true)
                {
                    Integer li, ri;
                    li = new Integer(this.monthCount());
                    ri = new Integer(other.monthCount());
                    res = li.compareTo(ri);
                }
            }
        }

        return res;
    }

    public final Set getMonthDays()
    {
        return monthDays;
    }

    public final Set getMonths()
    {
        return months;
    }

    /**
     * Sets the inherited active flag. It starts true, and each non-empty set must contain today's
     * value, checked months, weekdays, then month days; the first miss makes it false. For
     * example, months {0} with weekdays {2} are active only on Mondays in January.
     */
    public final void updateEnabled()
    {
        Calendar cal;

        cal = CalendarUtils.getCalendar();

        active = true;

        if (months.size() > 0)
        {
            int n;

            n = cal.get(Calendar.MONTH);
            if (months.contains(n) == false)
            {
                active = false;
                return;
            }
        }

        if (weekdays.size() > 0)
        {
            int n;

            n = cal.get(Calendar.DAY_OF_WEEK);
            if (weekdays.contains(n) == false)
            {
                active = false;
                return;
            }
        }

        if (monthDays.size() > 0)
        {
            int n;

            n = cal.get(Calendar.DAY_OF_MONTH);
            // A day also matches when the set holds 32 and today is the month's actual last day.
            // With {32}, the 28th of a 28-day February is active, but the 28th of March is not.
            if ((monthDays.contains(n) == false) &&
                    !((monthDays.contains(32) == true) &&
                            (n == cal.getActualMaximum(Calendar.DAY_OF_MONTH)
                     )))
            // last day of month ?
                active = false;
        }

        return;
    }

    /**
     * Serializes with flags 0 and reads the result back, so the copy carries exactly what that
     * round trip exchanges.
     */
    public final DayRepeat copy()
    {
        return new DayRepeat(serialize(0));
    }

    @Override
    public final PackedData serialize(int _flags)
    {
        PackedData data;

        data = new PackedData(DayRepeat.getTypeName(),
                DayRepeat.getVersion());

        data.putIntegerSet("mnth", months);
        data.putIntegerSet("wday", weekdays);
        data.putIntegerSet("mday", monthDays);

        super.saveTo(data);

        return data;
    }

    /**
     * Returns a new copy on every call, never this instance.
     */
    @Override
    public final ContextBase getParent()
    {
        return copy();
    }
}
