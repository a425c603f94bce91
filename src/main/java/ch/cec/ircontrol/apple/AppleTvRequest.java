/*
 * Editor for an AppleTvDevice that wraps the given device and builds no new device, since
 * createDevice returns null.
 */
package ch.cec.ircontrol.apple;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DeviceEditor;

public class AppleTvRequest extends DeviceEditor
{

	public AppleTvRequest(AppleTvDevice aAppleTvDevice)
	{
		super(aAppleTvDevice);
	}


	@Override
	public Device2 createDevice()
	{
		return null;
	}
}
