/*
 * Click listener that runs the Licence activity's current action when its button is pressed.
 */
package net.ixletro.android.tasker;

import android.view.View;

final class LicenceClickListener implements View.OnClickListener
{

    final Licence licence;

    LicenceClickListener(Licence licenceActivity)
    {
        licence = licenceActivity;
    }

    @Override
    public final void onClick(View view)
    {
	licence.runAction();
    }
}
