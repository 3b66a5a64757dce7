package net.ixletro.android.tasker;

import android.view.View;

/**
 * Passes the current state of the fifth checkbox to the config screen on each click.
 */
final class ToggleClickListener implements View.OnClickListener {

    ToggleClickListener(KidConfig c)
    {
	config = c;
    }

    @Override
    public final void onClick(View view)
    {
	KidConfig.access$700(config, config.checkBoxes[4].isChecked());
    }

    final KidConfig config;
}
