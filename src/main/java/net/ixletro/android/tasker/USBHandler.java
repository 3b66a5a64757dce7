/*
 * Activity plus static helpers for USB devices. onCreate forwards device attach and detach intents
 * to MonitorService and finishes at once. The helpers find a device by class through UsbManager
 * and gather the classes present from both UsbManager and the sysfs tree. They also map class
 * codes to positions in deviceClassCodes, which line up with the names from getUsbClassNames.
 * updateMonitors keeps one file observer for each existing path in monitoredPaths and rebuilds the
 * whole set on every call.
 */
package net.ixletro.android.tasker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.FileObserver;
import android.text.TextUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class USBHandler extends Activity {

	// 65521 and 65522 are pseudo classes for HID mice and keyboards
	private static final int[] deviceClassCodes = new int[] { 
		65520, 
		254,
		1,
		10,
		2,
		13,
		11,
		65522,
		65521,
		3,
		8,
		239,
		0,
		5,
		7,
		6,
		255,
		14,
		224
	};

	/**
	 * Both arrays have 19 entries in matching order, so the same index selects a code and its
	 * name.
	 */
	private static int[] usbClassNameIds = new int[] {
		1931, 
		R.string.usb_class_app_spec,
		R.string.usb_class_audio,
		R.string.usb_class_cdc_data,
		R.string.usb_class_comm,
		R.string.usb_class_content_sec,
		R.string.usb_class_cscid,
		R.string.usb_class_hid_keyboard,
		R.string.usb_class_hid_mouse,
		R.string.usb_class_hid_other,
		R.string.usb_class_mass_storage,
		R.string.usb_class_wireless_misc,
		R.string.usb_class_per_interface,
		R.string.usb_class_physical,
		R.string.usb_class_printer,
		R.string.usb_class_still_image,
		R.string.usb_class_vendor_spec,
		R.string.usb_class_video,
		R.string.usb_class_wireless_controller
	};

	static long lastScanTime = 0;

    private static final String TAG = "USBHandler";

	public static int codeForIndex (int index) {
		// There is no bounds check: index must be 0 to 18, or an ArrayIndexOutOfBoundsException is
		// thrown.
		return deviceClassCodes[index];
	}

	/**
	 * Returns the first device whose own class/subclass is devClass/interfaceClass, or the first
	 * class-0 device with an interface of class devClass and subclass interfaceClass; returns
	 * null when the manager is null or nothing matches.
	 */
	public static UsbDevice findDeviceWithClass (UsbManager usbMan, int devClass, int interfaceClass) {
		UsbDevice wantedDevice = null;

		if (usbMan != null) {
			// HashMap iteration order is unspecified, so when several devices match, which one is
			// found is not fixed.
			HashMap<String,UsbDevice> devices = usbMan.getDeviceList ();

			for (Map.Entry<String,UsbDevice> entry : devices.entrySet ()) {
				final String devName = entry.getKey ();
				final UsbDevice device = entry.getValue ();

				final int deviceClass = device.getDeviceClass ();
				final int deviceSubClass = device.getDeviceSubclass ();

				TaskerLog.logInfo (TAG, "gdwc: device: " + devName + " class " + deviceClass + " sub " + device.getDeviceSubclass ());

				// Class 0 means the class is given per interface (it pairs with
				// usb_class_per_interface at index 12). Each interface's class and subclass are
				// tested, and the device's own subclass is not checked.
				if (deviceClass == 0) {
					for (int i=0; i < device.getInterfaceCount (); i++) {
						final UsbInterface usbInterface = device.getInterface (i);

						final int ic = usbInterface.getInterfaceClass ();
						final int isc = usbInterface.getInterfaceSubclass ();

						TaskerLog.logInfo (TAG, "gdwc:   test interface " + i + " class " + ic + " sub " + isc);

						if (ic == devClass && isc == interfaceClass) {
							TaskerLog.logInfo (TAG, "gdwc:   match interface");
							// An interface match returns at once, while a device-level match
							// breaks out and returns through wantedDevice. Either way, the search
							// ends at the first hit.
							return device;
						}
					}
				} else if (deviceClass == devClass && deviceSubClass == interfaceClass) {
					TaskerLog.logInfo (TAG, "gdwc: match device");
					wantedDevice  = device;
					break;
				}
			}
		} else
			TaskerLog.logWarn (TAG, "getDeviceWithClass: no manager ");

		return wantedDevice;
	}

	public static UsbManager getUsbManager (Context context) {
		return (UsbManager) ServiceLocator.getSystemService (context, Context.USB_SERVICE, "USBHandler", "getMan");
	}

	public static void collectDeviceClasses (Context context, Set<Integer> classSet) {
		// usbMan is null when there is no USB host service, as in findDeviceWithClass.
		final UsbManager usbMan = (UsbManager)ServiceLocator.getSystemService (context, Context.USB_SERVICE, "USBHandler", "gcca");

		if (usbMan != null) {
			Map<String,UsbDevice> deviceMap = usbMan.getDeviceList ();

			for (UsbDevice device : deviceMap.values ()) {
				int deviceClass = device.getDeviceClass ();
				TaskerLog.logInfo (TAG, "gca: dclass: " + deviceClass);
				// Every device class is added, including 0, unlike the sysfs scan, which skips 0.
				addDeviceClass (classSet, null, deviceClass, "gca");
					
				// visit interfaces
				for (int i=0; i < device.getInterfaceCount (); i++) {
					final UsbInterface iface = device.getInterface (i);
					final int iclass = iface.getInterfaceClass ();
					TaskerLog.logInfo (TAG, "gca: iface " + i + " class " + iclass);
					addDeviceClass (classSet, null, iclass, "gca");
				}
			}
		}

		// The sysfs scan runs even when UsbManager returned devices, so classes from both sources
		// are merged into one set.
		File usbDevDirFile = new File ("/sys/bus/usb/devices");
		if (!usbDevDirFile.exists ())
			TaskerLog.logInfo (TAG, "no dir: " + usbDevDirFile.getAbsolutePath ());		
		else  
			scanDeviceDirectory (usbDevDirFile, classSet, 0);

		// Class 9 is removed last, whichever source added it.
		classSet.remove (9);
	}

	private final static String[] ignoredPathPrefixes = new String[] { "subsystem", "power", "driver", "usb_device", "ep_", "statistics" };
	
	static private final String[] monitoredPaths = new String[] {
			"/storage/emulated", "/dev/input", "/sys/bus/usb/devices", "/dev/usb", "/dev/bus/usb"};

	/**
	 * Slot i holds the observer for monitoredPaths[i], or null when that path was missing or
	 * monitoring is off.
	 */
	private static final FileObserver[] pathObservers = new FileObserver [monitoredPaths.length];
	
	static public void updateMonitors (Context context, boolean monitoringActive) {
		// dispose and update all file observers
		for (int i=0; i<pathObservers.length; i++) {
			if (pathObservers[i] != null) {
				pathObservers[i].stopWatching ();
				pathObservers[i] = null;
			}
		}

		if (monitoringActive) {
			for (int i=0; i < monitoredPaths.length; i++) {
				File path = new File (monitoredPaths[i]);
				// A missing path gets no observer, and its slot stays null until a later call
				// finds the path.
				if (path.exists ()) {
					TaskerLog.logInfo (TAG, "add monitor for " + monitoredPaths[i]);
					// Only creation and deletion of entries in the watched path are reported.
					pathObservers[i] = new PathObserver (monitoredPaths[i], 
							FileObserver.CREATE | FileObserver.DELETE, context);
					pathObservers[i].startWatching ();
				}
			}
		}
	}	
		
	private static void scanDeviceDirectory (File devDir, Set<Integer> classSet, int depth) {
		// A directory whose name starts with an ignored prefix is skipped whole, files included.
		// The top directory "devices" matches none of the prefixes.
		String name = devDir.getName ();

		boolean ignore = false;
		for (String prefix : ignoredPathPrefixes) {
			if (name.startsWith (prefix)) {
				ignore = true;
				break;
			}
		}

		if (!ignore) {
			File[] files = devDir.listFiles ();
			if (!FileUtil.isEmpty (files)) {
				for (File f : files) {
					if (f.isDirectory ()) {
						// The scan starts at depth 0 and recurses while depth is 4 or less, so it
						// reaches depth 5 at most, which bounds the walk.
						if (depth <= 4)
							scanDeviceDirectory (f, classSet, depth + 1);
					} else {
						String fName = f.getName ();
						boolean interfaceDir = fName.equals ("bInterfaceClass");
						// Only the bInterfaceClass and bDeviceClass attribute files are read;
						// interfaceDir is true only for the interface file.
						if (interfaceDir || fName.equals ("bDeviceClass")) {
							String contents = FileUtil.readFile (f);
							if (!TextUtils.isEmpty (contents)) {
								Integer classNo = FileUtil.parseInteger (contents.trim ());
								if (classNo != null) {
									// HID interfaces are split up by protocol
									if (classNo.intValue () == 3 && interfaceDir) {
										int protocol = -1;

										File protocolFile = new File (devDir, "bInterfaceProtocol");
										if (protocolFile.exists ()) {
											String protocolContents = FileUtil.readFile (protocolFile);
											if (protocolContents != null) {
												Integer protocolNo = FileUtil.toInteger (protocolContents.trim ());
												if (protocolNo == null)
													TaskerLog.logInfo (TAG, "bad protocol file contents " + devDir + ": " + protocolContents);
												else
													protocol = protocolNo.intValue ();
											}
										}

										if (protocol == 2)
											addDeviceClass (classSet, f, 65521, "gla_mouse");
										else if (protocol == 1)
											addDeviceClass (classSet, f, 65522, "gla_key");
										else
											addDeviceClass (classSet, f, 3, "gla_hid");
									} else if (classNo.intValue () != 0) 
										addDeviceClass (classSet, f, classNo.intValue (), "gla_default");
								} else 
									TaskerLog.logWarn (TAG, "gccldd: non-integer contents: " + f);
							}
						}
					}
				}
			}
		}
	}

	private static void addDeviceClass (Set<Integer> classSet, File f, int classNo, String caller) {
		// Set semantics absorb duplicates, so a class seen on many devices or interfaces is stored
		// once.
		classSet.add (Integer.valueOf (classNo));
		TaskerLog.logInfo (TAG, "addDevice: " + caller + " from: " + f + ": added " + classNo);
	}


	public static String[] getUsbClassNames (Resources res) {
		// Same order as deviceClassCodes, so an index from indexOfDeviceClass selects the matching
		// name.
		return ResourceUtil.getStrings (res, usbClassNameIds);
	}

	/**
	 * The loop compares against deviceClassCode. When no entry matches, 239 is returned, which
	 * is a class code, not an index.
	 */
	public static int indexOfDeviceClass (int deviceClassCode) {
		int index = -1;

		// Linear search; for example, 65521 gives 8 and 0 gives 12.
		for (int i=0; i < deviceClassCodes.length; i++) {
			if (deviceClassCodes[i] == deviceClassCode) {
				index = i;
				break;
			}
		}

		if (index == -1) {
			index = 239;
			TaskerLog.logWarn (TAG, "cti: unknown device class: " + deviceClassCode);
		}

		return index;
	}



    @Override
    public void onCreate (Bundle icicle) {
		super.onCreate (icicle);

		final Intent intent = getIntent ();
		final String action = intent.getAction ();

		// Attach and detach intents are both forwarded unchanged with -1 as the last argument;
		// only attach is logged first.
		if (action.equals (UsbManager.ACTION_USB_DEVICE_ATTACHED)) {
			TaskerLog.logInfo (TAG, action);
			MonitorService.dispatchIntent (this, intent, -1);
		} else if (action.equals (UsbManager.ACTION_USB_DEVICE_DETACHED))
			MonitorService.dispatchIntent (this, intent, -1);
		else
			TaskerLog.logError (TAG, "unexpected action " + action);
		// finish runs for every action, so the activity never stays on screen.
		finish ();
	}

}
