package net.ixletro.android.tasker;

import android.content.Context;
import android.widget.Switch;

/**
 * The on/off switch of a profile row.
 */
public final class MySwitch extends Switch {
    public MySwitch(Context context) {
        super(context);
    }
}
