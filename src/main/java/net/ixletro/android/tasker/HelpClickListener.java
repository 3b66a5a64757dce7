/*
 * Serves every help button in the task properties dialog. It finds the clicked id in helpButtonIds
 * and shows help using the label and text ids at the same index, so the three arrays must stay
 * aligned.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.View;

final class HelpClickListener implements View.OnClickListener {
    final TaskPropertiesDialog dialog;
    final Activity activity;

    HelpClickListener(TaskPropertiesDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        for (int i = 0; i < dialog.helpButtonIds.length; i++) {
            if (view.getId() == dialog.helpButtonIds[i]) {
                ServiceLocator.showHelp(activity, dialog.helpLabelIds[i], dialog.helpTextIds[i]);
                break;
            }
        }
    }
}
