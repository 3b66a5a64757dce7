package net.ixletro.android.tasker;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParsePosition;
import java.util.Calendar;
import java.util.Date;

/**
 * Reads dates written in the device's date format, optionally followed by a time in its time
 * format, the forms that CalendarUtils.formatDate and formatTime write.
 */
public final class Dates {

    // null when the text doesn't hold a date, or holds a time that doesn't parse after it
    public static Calendar parse(Context context, String text) {
        String s = text.trim();
        ParsePosition pos = new ParsePosition(0);
        Date date = DateFormat.getDateFormat(context).parse(s, pos);
        if (date == null)
            return null;
        Calendar cal = calendarFromMillis(date.getTime());
        String rest = s.substring(pos.getIndex()).trim();
        if (rest.length() > 0) {
            Date time = DateFormat.getTimeFormat(context).parse(rest, new ParsePosition(0));
            if (time == null)
                return null;
            Calendar timeCal = calendarFromMillis(time.getTime());
            cal.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE));
            cal.set(Calendar.SECOND, timeCal.get(Calendar.SECOND));
        }
        return cal;
    }

    public static Calendar calendarFromMillis(long millis) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);
        return cal;
    }
}
