/*
 * Value action that connects an openHAB request to a receiver. run2 looks up the configured device
 * in the control registry and hands it this action with the command string. dispatch forwards a
 * request to the receiver given at construction.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;

public class OpenHabAction extends ValueAction {

	private Receiver handler;
	
	public OpenHabAction(ValueAction action, Receiver handler){
		this.handler = handler;
		action.onEvent(this);
	}
	
	public void dispatch(OpenHabRequest light){
		handler.receive(light);
	}
	
	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public void run2() {
		Log.logDebug("Execute OpenHabAction " + getCommand(), LogCategory.ACTION);
		Device2 device = ControlRegistry.getInstance().findDevice(getDevice());
		// A missing device is only logged, so a mistyped device id in the configuration fails
		// silently for the user.
		if (device != null){
			device.executeCommand(this, new Object[]{getCommand()});
		}
		else{
			Log.logError("Invalid device configuration in OpenHabAction " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
		}
	}
}
