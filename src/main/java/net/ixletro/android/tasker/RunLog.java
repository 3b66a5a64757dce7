package net.ixletro.android.tasker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The run log: one line for each service start and stop, each task queued, rejected or ended and
 * each action run. The lines go to TaskerLog's private log file, and only while that log is on.
 */
final class RunLog
{
	private static void write(Context context, SharedPreferences prefs, String line)
	{
		if (prefs != null && prefs.getBoolean("lEnable", false)) {
			TaskerLog.init(context);
			TaskerLog.loadPreferences(prefs);
			TaskerLog.logWarning("Run", line, true);
		}
	}

	static void record(Context context, SharedPreferences prefs, RunLogEntry entry)
	{
		write(context, prefs, entry.toString());
	}

	static void addEntry(Context context, SharedPreferences prefs, RunLogEntry entry, Task task)
	{
		write(context, prefs, entry + " " + task.getNameOrId() + " ID" + task.getResultCode());
	}

	static void addEntry(Context context, SharedPreferences prefs, Task task, int actionNo, TaskAction action, String text, ActionStatus status)
	{
		write(context, prefs, "Action " + task.getNameOrId() + " ID" + task.getResultCode() + " #" + (actionNo + 1) +
				" " + action.getName() + " " + status + ((text == null) ? "" : " " + text));
	}
}
