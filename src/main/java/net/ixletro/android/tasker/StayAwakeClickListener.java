/*
 * On every click, copies the stay-awake checkbox into the dialog's arguments under "s", and
 * records a usage count only when the click leaves the box checked.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

final class StayAwakeClickListener implements View.OnClickListener {
    final TaskPropertiesDialog dialog;
    final CheckBox checkBox;
    final Activity activity;

    StayAwakeClickListener(TaskPropertiesDialog dialog, CheckBox checkBox, Activity activity) {
        this.dialog = dialog;
        this.checkBox = checkBox;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        dialog.getArguments().putBoolean("s", checkBox.isChecked());
        if (checkBox.isChecked())
            UsageCounter.countUseDialog(activity, 1, 605, 1);
    }
}
