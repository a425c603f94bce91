/*
 * A device editor for Chromecast devices whose createDevice returns null, leaving the rest to
 * DeviceEditor.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;

public class ChromecastDeviceOptions extends DeviceEditor {

	public ChromecastDeviceOptions(Device2 theDevice) {
		super(theDevice);
	}

	@Override
	public Device2 createDevice() {
		
		return null;
	}

}
