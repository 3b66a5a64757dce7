/*
 * Holds three optional strings, a priority, a count, an extra string and a start and end time.
 * Empty strings are stored as null.
 */
package net.ixletro.android.tasker;

import android.text.TextUtils;

public final class TimedText {
	String title;
	String subtitle;
	String detail;
	int priority;
	int count;
	String extra;
	long startTime;
	long endTime;

	public TimedText(String str1, String str2, String str3, int priority, int count, String extra)
	{
		super();
		if (TextUtils.isEmpty(str1) == false)
			title = str1;
		if (TextUtils.isEmpty(str2) == false)
			subtitle = str2;
		if (TextUtils.isEmpty(str3) == false)
			detail = str3;
		this.priority = priority;
		this.count = count;
		// extra's length is read without a null check; an empty extra stays null.
		if (extra.length() != 0)
			this.extra = extra;
	}

	/**
	 * The long difference is cast to int; a start of 1000 and an end of 6000 gives 5000.
	 */
	public int getDuration() {
		return (int)(this.endTime - this.startTime);
	}
}
