package net.ixletro.android.tasker;

import android.app.Activity;
import android.app.Dialog;

/**
 * A dialog listing items of an activity; its adapters and row listeners reach the activity
 * through it.
 */
public class ItemListDialog extends Dialog {
    final Activity activity;

    public ItemListDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }
}
