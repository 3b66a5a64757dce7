/*
 * Click listener that asks the held KidConfig to select a start scene whenever its view is
 * clicked.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ActionClickListener implements View.OnClickListener
{

    final KidConfig config;

    ActionClickListener(KidConfig kidConfig)
    {
	config = kidConfig;
    }

    @Override
    public final void onClick(View view)
    {
	config.selectStartScene();
    }
}
