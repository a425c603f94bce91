/*
 * An action that runs its command on the registered device found by its device id, passing a
 * receiver along for the reply.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;

public class PlugStateAction extends HueActionCommand {

	private Receiver receiver;
	
	public PlugStateAction(HueActionCommand deviceAction, Receiver receiver) {
		this.receiver = receiver;
		// Passes itself to the given action's onEvent, so construction already has that side
		// effect.
		deviceAction.onEvent(this);
	}

	@Override
	public void run2() {
		Log.logDebug("Execute HueLightAction " + getCommand(), LogCategory.ACTION);
		ControlRegistry registry = ControlRegistry.getInstance();
		// If the device is missing, the error is logged and the Hue gateways are reinitialized
		// instead.
		Device2 hue = registry.findDevice(getDevice());
	 	if (hue != null) {
      		hue.executeCommand(this, new Object[] {getCommand(), receiver});
		}
		else {
			Log.logError("Device not found " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
			IRControlApplication.getInstance().reinitGateways(
					HueGateway.class);
		}
	}

	@Override
	public boolean isSupported() {
		return false;
	}	
}
