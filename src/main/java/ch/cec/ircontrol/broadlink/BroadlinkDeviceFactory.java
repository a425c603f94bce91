/*
 * Editor step that turns the entered id and the callback's gateway id into a new BroadlinkDevice
 * that is already connected; createDevice and createGateway return the same kind of object.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.device.UdpDeviceStep;

public class BroadlinkDeviceFactory extends UdpDeviceStep
{
	public BroadlinkDeviceFactory(BroadlinkDevice device)
	{
		super(device);
	}

	@Override
	public Device2 createDevice()
	{
		return createGateway();
	}

	@Override
	public UdpDeviceGateway createGateway()
	{
		// A new device is built instead of updating the one given to the constructor, and connect
		// runs before it is returned.
		BroadlinkDevice result = new BroadlinkDevice();
		result.setId(getIdText());
		result.setGatewayId(this.getCallback().getGatewayId());
		result.connect();
		return result;
	}
}
