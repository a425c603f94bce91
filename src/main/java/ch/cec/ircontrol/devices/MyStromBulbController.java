/*
 * Editor for a bulb device whose createDevice yields null, so it builds no new device.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;

public class MyStromBulbController extends DeviceEditor {

	public MyStromBulbController(Device2 device) {
		super(device);
	}

	@Override
	public Device2 createDevice() {
		return(null);
	}
	
}
