package net.ixletro.android.tasker;

import android.content.Context;
import android.nfc.NfcAdapter;

/**
 * The NFC radio: whether the device has one, its state, and switching it.
 */
public final class RadioSwitch {
    public static boolean isSupported(Context ctx) {
        return NfcAdapter.getDefaultAdapter(ctx) != null;
    }

    public static boolean isOn(Context ctx) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean setOn(Context ctx, boolean on) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(ctx);
        try {
            return adapter != null && (on ? adapter.enable() : adapter.disable());
        } catch (SecurityException e) {
            TaskerLog.logWarn("RadioSwitch", "setOn: " + e.getMessage());
            return false;
        }
    }
}
