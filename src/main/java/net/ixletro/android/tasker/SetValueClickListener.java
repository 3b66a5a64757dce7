/*
 * Click listener that forwards every click to KidConfig.handleAction with the fixed code 5.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class SetValueClickListener implements View.OnClickListener
{

    final KidConfig config;

    SetValueClickListener(KidConfig kidConfig)
    {
        config = kidConfig;
    }

    @Override
    public final void onClick(View view)
    {
        config.handleAction(5);
    }
}
