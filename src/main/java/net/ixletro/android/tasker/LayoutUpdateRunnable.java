package net.ixletro.android.tasker;

/**
 * Applies an element's geometry to its views on their thread.
 */
final class LayoutUpdateRunnable implements Runnable
{
	final SceneElementBase element;

	LayoutUpdateRunnable(SceneElementBase element)
	{
		this.element = element;
	}

	@Override
	public final void run()
	{
		element.updateGeometry();
	}
}
