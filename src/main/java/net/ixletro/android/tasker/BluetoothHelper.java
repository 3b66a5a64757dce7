package net.ixletro.android.tasker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Bluetooth adapter presence and the device class option of the Bluetooth near state, whose index
 * 0 means any class and index i the major class i - 1 of the table below.
 */
public final class BluetoothHelper {

	private static final int[] majorClasses = {
		BluetoothClass.Device.Major.AUDIO_VIDEO,
		BluetoothClass.Device.Major.COMPUTER,
		BluetoothClass.Device.Major.HEALTH,
		BluetoothClass.Device.Major.IMAGING,
		BluetoothClass.Device.Major.MISC,
		BluetoothClass.Device.Major.NETWORKING,
		BluetoothClass.Device.Major.PERIPHERAL,
		BluetoothClass.Device.Major.PHONE,
		BluetoothClass.Device.Major.TOY,
		BluetoothClass.Device.Major.UNCATEGORIZED,
		BluetoothClass.Device.Major.WEARABLE
	};

	private static final String[] majorClassNames = {
		"Audio/Video", "Computer", "Health", "Imaging", "Misc", "Networking", "Peripheral", "Phone",
		"Toy", "Uncategorized", "Wearable"
	};

	// the default adapter as ExecuteService fetched it on the main thread, while it runs
	private static BluetoothAdapter startedAdapter;

	public static boolean isAvailable(Context context) {
		return getAdapter(context) != null;
	}

	// null on a device without Bluetooth
	public static BluetoothAdapter getAdapter(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		return manager == null ? null : manager.getAdapter();
	}

	// off the main thread the default adapter can fail without a Looper, so the started one is used
	public static BluetoothAdapter getDefaultAdapter() {
		BluetoothAdapter adapter = startedAdapter;
		return adapter != null ? adapter : BluetoothAdapter.getDefaultAdapter();
	}

	public static synchronized void start() {
		startedAdapter = BluetoothAdapter.getDefaultAdapter();
	}

	public static synchronized void stop() {
		startedAdapter = null;
	}

	// the bonded devices, none while Bluetooth is off or not allowed
	private static Set<BluetoothDevice> getBonded() {
		BluetoothAdapter adapter = getDefaultAdapter();
		try {
			if (adapter != null && adapter.isEnabled())
				return adapter.getBondedDevices();
		} catch (SecurityException e) {
			TaskerLog.logWarn("BluetoothHelper", "getBonded: " + e.getMessage());
		}
		return null;
	}

	// "name\naddress" of each bonded device of the wanted types, classic and/or LE
	public static String[] getDeviceNames(boolean classic, boolean le) {
		List names = new ArrayList();
		Set<BluetoothDevice> bonded = getBonded();
		if (bonded != null)
			for (BluetoothDevice device : bonded) {
				int type = useDefaultAdapter() ? BluetoothDevice.DEVICE_TYPE_UNKNOWN : device.getType();
				if ((classic && BluetoothData.isClassicType(type)) || (le && BluetoothData.isLeType(type))
						|| type == BluetoothDevice.DEVICE_TYPE_UNKNOWN)
					names.add((device.getName() != null ? device.getName() : device.getAddress()) + "\n" + device.getAddress());
			}
		return (String[]) names.toArray(new String[0]);
	}

	// the names of the bonded devices, the address standing for a device without a name
	public static String[] getBondedNames(Resources res) {
		List names = new ArrayList();
		Set<BluetoothDevice> bonded = getBonded();
		if (bonded != null)
			for (BluetoothDevice device : bonded)
				names.add(device.getName() != null ? device.getName() : device.getAddress());
		return (String[]) names.toArray(new String[0]);
	}

	// before API 18 there is no BluetoothManager, only the default adapter
	public static boolean useDefaultAdapter() {
		return Build.VERSION.SDK_INT < 18;
	}

	public static boolean isAvailable() {
		return getDefaultAdapter() != null;
	}

	public static boolean hasBluetooth(PackageManager pm) {
		return pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
	}

	// 9999 stands for any class
	public static int toMajorClass(int optionIndex) {
		return (optionIndex <= 0 || optionIndex > majorClasses.length) ? 9999 : majorClasses[optionIndex - 1];
	}

	public static String[] getOptionNames(Resources res) {
		String[] names = new String[majorClasses.length + 1];
		names[0] = ResourceUtil.getString(res, 1931);
		System.arraycopy(majorClassNames, 0, names, 1, majorClassNames.length);
		return names;
	}

	public static String describeMajorClass(Resources res, int majorClass) {
		for (int i = 0; i < majorClasses.length; i++)
			if (majorClasses[i] == majorClass)
				return majorClassNames[i];
		return Integer.toHexString(majorClass);
	}
}
