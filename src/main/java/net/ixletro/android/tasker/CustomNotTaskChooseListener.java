package net.ixletro.android.tasker;

import android.view.View;

/**
 * Offers the tasks for one of the three custom notification task fields.
 */
final class CustomNotTaskChooseListener implements View.OnClickListener
{
	final Settings settings;
	final int index;

	CustomNotTaskChooseListener(Settings settings, int index)
	{
		this.settings = settings;
		this.index = index;
	}

	@Override
	public final void onClick(View view)
	{
		Settings.chooseTask(settings, view, settings.customNotTaskEdits[index]);
	}
}
