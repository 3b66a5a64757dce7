/*
 * Wraps an AlertDialog list so that tapping an item reports its index to the listener through
 * onChoose.
 */
package net.ixletro.android.tasker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A titled list of choices; a tap on an item is passed to the listener as its position.
 */
final class ChoiceDialog implements DialogInterface.OnClickListener {

    interface ChoiceListener {
        void onPreview(int selection);

        void onChoose(int selection);
    }

    private final AlertDialog dialog;
    /**
     * May stay null, in which case a tap only closes the dialog.
     */
    private ChoiceListener listener;

    ChoiceDialog(Context context, String title, String[] items) {
        dialog = new AlertDialog.Builder(context).setTitle(title).setItems(items, this).create();
    }

    final ChoiceDialog setListener(ChoiceListener listener) {
        this.listener = listener;
        return this;
    }

    final void show() {
        dialog.show();
    }

    final void dismiss() {
        dialog.dismiss();
    }

    @Override
    public final void onClick(DialogInterface di, int which) {
        if (listener != null)
            listener.onChoose(which);
    }
}
