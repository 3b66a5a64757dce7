/*
 * Forwards a click on an element's view to the element as a Click event, using the callback given
 * at construction.
 */
package net.ixletro.android.tasker;

import android.view.View;

/**
 * Fires an element's Click event.
 */
final class ClickListener2 implements View.OnClickListener
{
	final SceneElementBase element;
	final View view;
	final ElementCallback callback;

	ClickListener2(SceneElementBase element, View view, ElementCallback callback)
	{
		this.element = element;
		this.view = view;
		this.callback = callback;
	}

	@Override
	public final void onClick(View v)
	{
		element.fireSimpleEvent(callback, EventType.Click);
	}
}
