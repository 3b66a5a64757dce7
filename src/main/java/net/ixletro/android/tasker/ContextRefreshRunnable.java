package net.ixletro.android.tasker;

import android.content.Context;
import android.os.Bundle;

/**
 * Redraws an element's display on its view's thread, after its variables have changed.
 */
final class ContextRefreshRunnable implements Runnable
{
	final SceneElementBase element;
	final Context context;
	final Bundle variables;

	ContextRefreshRunnable(SceneElementBase element, Context context, Bundle variables)
	{
		this.element = element;
		this.context = context;
		this.variables = variables;
	}

	@Override
	public final void run()
	{
		if (element.hasDisplay())
			element.updateDisplay(context, null, 0);
	}
}
