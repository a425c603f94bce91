package ch.cec.ircontrol.device;

public class HttpDeviceFactory extends DeviceEditor {

	public HttpDeviceFactory(HttpDevice device) {
		super(device);
	}


	@Override
	public Device2 createDevice() {
		// The new device gets only the id from the editor callback.
		HttpDevice device = new HttpDevice();
		device.setId(getCallback().getId());
		return device;
	}

	

}
