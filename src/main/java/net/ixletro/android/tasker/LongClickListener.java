package net.ixletro.android.tasker;

import android.view.View;

/**
 * Fires an element's LongClick event and consumes the long click.
 */
final class LongClickListener implements View.OnLongClickListener
{
	final SceneElementBase element;
	final ElementCallback callback;

	LongClickListener(SceneElementBase element, ElementCallback callback)
	{
		this.element = element;
		this.callback = callback;
	}

	@Override
	public final boolean onLongClick(View v)
	{
		element.fireSimpleEvent(callback, EventType.LongClick);
		return true;
	}
}
