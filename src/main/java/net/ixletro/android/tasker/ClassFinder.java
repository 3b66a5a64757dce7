package net.ixletro.android.tasker;

/**
 * Looks a class up by its full name.
 */
public final class ClassFinder
{
	// null when no such class can be loaded
	public static Class find(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			return null;
		}
		catch (LinkageError e)
		{
			return null;
		}
	}
}
