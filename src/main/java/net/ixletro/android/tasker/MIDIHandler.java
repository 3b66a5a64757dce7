package net.ixletro.android.tasker;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

/**
 * Opens the output of a USB MIDI device (an audio class interface of MIDI streaming subclass).
 */
public final class MIDIHandler
{
	// null if the device has no MIDI streaming interface with a bulk OUT endpoint or can't be opened
	public static MidiOutput getOutput(UsbManager usbManager, UsbDevice device)
	{
		for (int i=0; i<device.getInterfaceCount(); i++)
		{
			UsbInterface usbInterface = device.getInterface(i);
			if (usbInterface.getInterfaceClass() != 1 || usbInterface.getInterfaceSubclass() != 3)
				continue;
			for (int e=0; e<usbInterface.getEndpointCount(); e++)
			{
				UsbEndpoint endpoint = usbInterface.getEndpoint(e);
				if (endpoint.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK || endpoint.getDirection() != UsbConstants.USB_DIR_OUT)
					continue;
				UsbDeviceConnection connection = usbManager.openDevice(device);
				if (connection == null)
				{
					TaskerLog.logWarn("MIDIHandler", "can't open " + device.getDeviceName());
					return null;
				}
				if (!connection.claimInterface(usbInterface, true))
				{
					TaskerLog.logWarn("MIDIHandler", "can't claim interface of " + device.getDeviceName());
					connection.close();
					return null;
				}
				return new MidiOutput(connection, usbInterface, endpoint);
			}
		}
		return null;
	}
}
