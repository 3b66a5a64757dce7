/*
 * On OK, reads the checkbox and spinner at click time and sends the dialog's handler a message
 * carrying them. The stay-awake state goes under "s" and the collision position under "c", the
 * same keys the dialog keeps in its arguments. Without a handler, nothing is sent.
 */
package net.ixletro.android.tasker;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.widget.CheckBox;
import android.widget.Spinner;

final class PositiveButtonListener implements DialogInterface.OnClickListener {

    final TaskPropertiesDialog dialog;
    final Spinner spinner;
    final CheckBox checkBox;

    PositiveButtonListener(TaskPropertiesDialog dialog, Spinner spinner, CheckBox checkBox) {
        this.dialog = dialog;
        this.spinner = spinner;
        this.checkBox = checkBox;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        if (dialog.handler != null) {
            Message message = dialog.handler.obtainMessage();
            // Code 0 marks acceptance, and the cancel listener sends 1, so the receiver can tell
            // the two apart.
            message.what = 0;
            Bundle bundle = new Bundle();
            bundle.putBoolean("s", checkBox.isChecked());
            bundle.putInt("c", spinner.getSelectedItemPosition());
            message.setData(bundle);
            dialog.handler.sendMessage(message);
        }
    }
}
