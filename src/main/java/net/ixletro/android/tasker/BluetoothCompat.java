package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.os.Build;

/**
 * BluetoothDevice.getType, which reports classic, LE or dual, exists from API 18.
 */
public final class BluetoothCompat {

	public static boolean hasGetType() {
		return Build.VERSION.SDK_INT >= 18;
	}

	public static int getType(BluetoothDevice device) {
		return device.getType();
	}
}
