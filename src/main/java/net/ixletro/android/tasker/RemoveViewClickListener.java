/*
 * Click listener that removes its row layout from the KidConfig container; the clicked view itself
 * is ignored.
 */
package net.ixletro.android.tasker;

import android.view.View;
import android.widget.LinearLayout;

final class RemoveViewClickListener implements View.OnClickListener
{

    final KidConfig config;
    final LinearLayout layout;


    RemoveViewClickListener(KidConfig kidConfig, LinearLayout linearlayout)
    {
	config = kidConfig;
	layout = linearlayout;
    }

    @Override
    public final void onClick(View view)
    {
	config.container.removeView(layout);
    }
}
