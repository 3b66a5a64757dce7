package net.ixletro.android.tasker;

import android.content.Context;
import android.os.PowerManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Wake locks held by name ("E" while ExecuteService has work, a uri while its change is pending).
 * A partial lock keeps the CPU on; otherwise the screen stays on too.
 */
final class LockManager
{
	private static final Map locks = new HashMap();

	static boolean isHeld(String name)
	{
		synchronized (locks) {
			PowerManager.WakeLock lock = (PowerManager.WakeLock) locks.get(name);
			return lock != null && lock.isHeld();
		}
	}

	// the locks held for others than ExecuteService's own work, such as pending uri changes
	static int countAutoLocks()
	{
		int count = 0;
		synchronized (locks) {
			for (Object name : locks.keySet())
				if (!name.equals("E") && isHeld((String) name))
					count++;
		}
		return count;
	}

	static void acquire(Context context, String name)
	{
		acquire(context, name, true, false);
	}

	// replaces a lock already held under the name, so the kind can be changed
	static void acquire(Context context, String name, boolean partial, boolean wakeScreen)
	{
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		int flags = partial ? PowerManager.PARTIAL_WAKE_LOCK : PowerManager.SCREEN_DIM_WAKE_LOCK;
		if (wakeScreen && !partial)
			flags |= PowerManager.ACQUIRE_CAUSES_WAKEUP;
		synchronized (locks) {
			release(context, name);
			PowerManager.WakeLock lock = pm.newWakeLock(flags, "tasker:" + name);
			lock.setReferenceCounted(false);
			lock.acquire();
			locks.put(name, lock);
		}
	}

	static void release(Context context, String name)
	{
		synchronized (locks) {
			PowerManager.WakeLock lock = (PowerManager.WakeLock) locks.remove(name);
			if (lock != null && lock.isHeld())
				lock.release();
		}
	}
}
