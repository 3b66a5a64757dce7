/*
 * Click listener that passes the checked state of KidConfig's checkBoxes[4] to setAdvancedVisible.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class ToggleClickListener implements View.OnClickListener {

    ToggleClickListener(KidConfig c)
    {
	config = c;
    }

    @Override
    public final void onClick(View view)
    {
	config.setAdvancedVisible(config.checkBoxes[4].isChecked());
    }

    final KidConfig config;
}
