package net.ixletro.android.tasker;

import android.content.Context;

/**
 * Stand-in for the app store's billing service, which the Licence screen asks to buy the app.
 * It answers unpaid; only a test may set paid.
 */
final class StoreBilling
{
	static boolean paid = false;

	static boolean purchase(Context context)
	{
		return paid;
	}
}
