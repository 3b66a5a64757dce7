package net.ixletro.android.tasker;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

/**
 * A USB MIDI device's output: each message goes out as a 4-byte USB MIDI event packet to the
 * bulk OUT endpoint; unitId is the packet's virtual cable number.
 */
public final class MidiOutput
{
	private final UsbDeviceConnection connection;
	private final UsbInterface usbInterface;
	private final UsbEndpoint endpoint;

	MidiOutput(UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint)
	{
		this.connection = connection;
		this.usbInterface = usbInterface;
		this.endpoint = endpoint;
	}

	public void noteOff(int unitId, int channel, int note, int velocity)
	{
		send(unitId, 0x80, channel, note, velocity);
	}

	public void noteOn(int unitId, int channel, int note, int velocity)
	{
		send(unitId, 0x90, channel, note, velocity);
	}

	public void controlChange(int unitId, int channel, int controller, int value)
	{
		send(unitId, 0xB0, channel, controller, value);
	}

	public void programChange(int unitId, int channel, int program)
	{
		send(unitId, 0xC0, channel, program, 0);
	}

	public void close()
	{
		connection.releaseInterface(usbInterface);
		connection.close();
	}

	// the code index number of a channel message is its status nibble
	private void send(int unitId, int status, int channel, int data1, int data2)
	{
		byte[] packet = { (byte) (((unitId & 0xF) << 4) | (status >> 4)), (byte) (status | (channel & 0xF)),
				(byte) (data1 & 0x7F), (byte) (data2 & 0x7F) };
		if (connection.bulkTransfer(endpoint, packet, packet.length, 1000) < 0)
			TaskerLog.logWarn("MidiOutput", "send failed: status " + status + " channel " + channel);
	}
}
