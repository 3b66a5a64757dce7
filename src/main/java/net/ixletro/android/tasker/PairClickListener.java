/*
 * Click listener that hands the KidConfig and its two stored ints, fixed at construction, to
 * ServiceLocator.open.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class PairClickListener implements View.OnClickListener
{

    final KidConfig config;
    final int first;
    final int second;

    PairClickListener(KidConfig kidConfig, int i, int j)
    {
        config = kidConfig;
        first = i;
        second = j;
    }

    @Override
    public final void onClick(View view)
    {
        ServiceLocator.open(config, first, second);
    }
}
