package ch.cec.ircontrol.action;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;

/**
 * Device action that also passes a receiver to the device along with the command, so the reply
 * (a state or value) comes back to the control that asked for it.
 */
public class GenericAction extends GenericDeviceAction {

	private Receiver receiver;

	public GenericAction() {
		super();
	}

	public GenericAction(String device, String command, Receiver receiver) {
		super(device, command);
		this.receiver = receiver;
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		if (event instanceof GenericAction) {
			// The receiver is shared between the copies, not duplicated.
			((GenericAction) event).receiver = receiver;
		}
	}

	@Override
	public void run2() {
		Device2 device = ControlRegistry.getInstance().findDevice(getDevice());
		if (device != null) {
			// The receiver goes to the device as the second element, so the reply returns to the
			// control that asked for it. A device id that is not found only logs a configuration
			// error.
			device.executeCommand(this, new Object[] { getCommand(), receiver });
		} else {
			Log.logError("Invalid device configuration in GenericAction " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
		}
	}

	@Override
	public IrAction duplicate() {
		// The copy is built empty and filled by onEvent, which also hands over the receiver.
		GenericAction copy = new GenericAction();
		onEvent(copy);
		return copy;
	}
}
