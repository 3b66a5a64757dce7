package net.ixletro.android.tasker;

import java.util.ArrayList;
import java.util.List;

/**
 * Names and classes of the named Java objects in a store, for the object pickers.
 */
public final class JavaObjectRegistry
{
	private final ActionContext store;

	public JavaObjectRegistry(ActionContext store)
	{
		this.store = store;
	}

	// a new list each call, which the caller may add to
	public final List getNames()
	{
		return new ArrayList(store.keySet());
	}

	// null for an unknown name or a null object
	public final Class classOf(String name)
	{
		Object o = store.get(name);
		return (o == null) ? null : o.getClass();
	}
}
