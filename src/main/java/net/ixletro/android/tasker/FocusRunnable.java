package net.ixletro.android.tasker;

/**
 * Gives or takes an element's focus on its view's thread.
 */
final class FocusRunnable implements Runnable
{
	final SceneElementBase element;
	final boolean focused;

	FocusRunnable(SceneElementBase element, boolean focused)
	{
		this.element = element;
		this.focused = focused;
	}

	@Override
	public final void run()
	{
		element.setFocus(false, focused);
	}
}
