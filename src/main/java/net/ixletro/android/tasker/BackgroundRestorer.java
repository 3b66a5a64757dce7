package net.ixletro.android.tasker;

import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Puts a view's background back after a scene flashed it.
 */
final class BackgroundRestorer implements Runnable
{
	final Scene scene;
	final View view;
	final Drawable background;

	BackgroundRestorer(Scene scene, View view, Drawable background)
	{
		this.scene = scene;
		this.view = view;
		this.background = background;
	}

	@Override
	public final void run()
	{
		view.setBackground(background);
	}
}
