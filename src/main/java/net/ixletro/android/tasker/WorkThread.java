package net.ixletro.android.tasker;

import android.os.Looper;

/**
 * ExecuteService's work thread. It gets a Looper before running the task loop, since actions
 * create handlers and listeners on it; exiting is raised once the loop has decided to stop.
 */
final class WorkThread extends Thread
{
	volatile boolean exiting = false;

	WorkThread(ExecuteService service, ThreadGroup group, Runnable runnable, String name)
	{
		super(group, runnable, name);
	}

	@Override
	public final void run()
	{
		Looper.prepare();
		super.run();
	}

	static void setStopping(WorkThread thread, boolean stopping)
	{
		if (thread != null)
			thread.exiting = stopping;
	}
}
