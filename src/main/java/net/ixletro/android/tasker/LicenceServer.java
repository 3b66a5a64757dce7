package net.ixletro.android.tasker;

/**
 * Stand-in for the licence server that checks a typed licence code. It refuses every code.
 */
final class LicenceServer
{
	static boolean validate(String code)
	{
		return false;
	}
}
