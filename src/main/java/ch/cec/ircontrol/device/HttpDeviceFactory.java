package ch.cec.ircontrol.device;

public class HttpDeviceFactory extends DeviceEditor {

	public HttpDeviceFactory(HttpDevice device) {
		super(device);
	}


	@Override
	public Device2 createDevice() {
		// The new device gets the id of the editor callback as its id and as its gateway.
		HttpDevice device = new HttpDevice();
		device.setId(getCallback().getId());
		device.setGatewayId(getCallback().getId());
		return device;
	}

	

}
