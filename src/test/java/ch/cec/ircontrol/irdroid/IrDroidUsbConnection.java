package ch.cec.ircontrol.irdroid;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import standin.IrDroid;

/**
 * Robolectric's USB connection, with its bulk transfers taken by the IrDroid firmware stand-in: OUT
 * transfers are written to it, IN transfers read what it sends (Robolectric's own shadow takes every bulk
 * transfer as a write).
 */
@Implements(UsbDeviceConnection.class)
public class IrDroidUsbConnection extends ShadowUsbDeviceConnection {

	/**
	 * Set by the test before any transfer; while it is null, both overloads throw
	 * NullPointerException.
	 */
	static IrDroid firmware;

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		// The plain form is the offset form at offset 0, so both reach the firmware in the same
		// way.
		return bulkTransfer(endpoint, buffer, 0, length, timeout);
	}

	@Override
	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
		if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
			// Only the slice from offset for length bytes is passed, as a copy, and an OUT
			// transfer always reports the full length as written.
			firmware.receive(Arrays.copyOfRange(buffer, offset, offset + length));
			return length;
		}
		return firmware.send(buffer, offset, length, timeout);
	}
}
