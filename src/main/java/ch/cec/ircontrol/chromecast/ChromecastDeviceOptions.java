package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.device.Device;
import ch.cec.ircontrol.device.DeviceEditor;

/**
 * Options editor for ChromecastDevice; createDevice yields no device.
 */
public class ChromecastDeviceOptions extends DeviceEditor {

	public ChromecastDeviceOptions(Device theDevice) {
		super(theDevice);
	}

	@Override
	public Device createDevice() {
		
		return null;
	}

}
