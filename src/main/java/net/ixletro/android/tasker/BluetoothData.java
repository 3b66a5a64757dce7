/*
 * Parses a packed device string into its four fields, filling in defaults when trailing fields are
 * missing, and classifies a device type as classic, LE or both.
 */
package net.ixletro.android.tasker;

import android.bluetooth.BluetoothDevice;
import android.content.res.Resources;

/**
 * A seen Bluetooth device, packed as "address,majorClass,type,name"; the name comes last so that
 * it may hold commas. Type is a BluetoothDevice.DEVICE_TYPE value.
 */
public final class BluetoothData {
	private final String address;
	private final int majorClass;
	private final int deviceType;
	private final String name;

	public BluetoothData(String packed) {
		// The limit of 4 makes any later commas part of the name: "aa,1,2,Car, front" gives the
		// name "Car, front".
		String[] fields = packed.split(",", 4);
		address = fields[0];
		// A missing class gives 0 and a missing type gives DEVICE_TYPE_UNKNOWN, which neither
		// isClassic nor isLe accepts. A string with no comma yields only the address.
		majorClass = fields.length > 1 ? FileUtil.parseIntSafe(fields[1]) : 0;
		deviceType = fields.length > 2 ? FileUtil.parseIntSafe(fields[2]) : BluetoothDevice.DEVICE_TYPE_UNKNOWN;
		name = fields.length > 3 ? fields[3] : "";
	}

	/**
	 * A dual-mode device counts as both classic and LE.
	 */
	public static boolean isClassicType(int type) {
		return type == BluetoothDevice.DEVICE_TYPE_CLASSIC || type == BluetoothDevice.DEVICE_TYPE_DUAL;
	}

	public static boolean isLeType(int type) {
		return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL;
	}

	public static String parseName(String packed) {
		return new BluetoothData(packed).name;
	}

	public static String parseAddress(String packed) {
		return new BluetoothData(packed).address;
	}

	public String getName() {
		return name;
	}

	public String getAddress() {
		return address;
	}

	public int getMajorClass() {
		return majorClass;
	}

	public int getDeviceType() {
		return deviceType;
	}

	public boolean isClassic() {
		return isClassicType(deviceType);
	}

	public boolean isLe() {
		return isLeType(deviceType);
	}

	public String describeClass(Resources res) {
		return BluetoothHelper.describeMajorClass(res, majorClass);
	}
}
