/*
 * A MyStromAction that also carries a Receiver and passes it to the device together with the
 * command, as a two-element argument array. A debug line is logged on each run. Copies keep the
 * same Receiver reference through onEvent, and the inherited XML output holds only device and
 * command.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.device.Device2;

public class MyStromExecuteAction extends MyStromAction {

	/**
	 * Set only by the three-argument constructor and passed to copies by onEvent; it is not
	 * written to XML.
	 */
	private Receiver context;

	public MyStromExecuteAction() {
		super();
	}

	public MyStromExecuteAction(String device, String command, Receiver trigger) {
		super(device, command);
		this.context = trigger;
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		if (event instanceof MyStromExecuteAction) {
			MyStromExecuteAction other = (MyStromExecuteAction) event;
			other.context = this.context;
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public void run2() {
		Log.logDebug("Execute MyStromAction " + getCommand(), LogCategory.ACTION);
		Device2 ir = ControlRegistry.getInstance().findDeviceOfType(getDevice(), Device2.class);
		// A missing device is logged only once the registry is initialized; before that the miss
		// is silent.
		if (ir != null) {
			// The argument array holds the command first and the context second.
			ir.executeCommand(this, new Object[] { getCommand(), context });
		} else if (ControlRegistry.getInstance().isInitialized())
			Log.logError("Invalid device configuration in MyStromAction " + getDevice() + "/" + getCommand(), LogCategory.CONFIGURATION);
	}

	@Override
	public boolean isSupported() {
		return super.isSupported();
	}

	@Override
	public Action copy() {
		// Overrides the parent's copy so that the copy keeps this subclass type and its context.
		MyStromExecuteAction copy = new MyStromExecuteAction();
		this.onEvent(copy);
		return copy;
	}

}
