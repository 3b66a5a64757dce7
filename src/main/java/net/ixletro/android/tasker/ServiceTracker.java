package net.ixletro.android.tasker;

/**
 * Notes in the log that one of the app's services has been created, under its log tag.
 */
final class ServiceTracker
{
	static void register(String tag)
	{
		TaskerLog.logInfo(tag, "service created");
	}
}
