package net.ixletro.android.tasker;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/**
 * Base of the app's services: counts the clients bound to it, so a service can stay up while one
 * is bound even when its work is done.
 */
public abstract class MyService extends Service
{
	private int boundClients = 0;

	@Override
	public IBinder onBind(Intent intent)
	{
		synchronized (this) { boundClients++; }
		return new LocalBinder();
	}

	// what a client of this process gets when it binds: the service itself
	final class LocalBinder extends Binder
	{
		final MyService getService()
		{
			return MyService.this;
		}
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		synchronized (this) { boundClients--; }
		return false;
	}

	public final boolean hasBoundClients()
	{
		synchronized (this) { return boundClients > 0; }
	}
}
