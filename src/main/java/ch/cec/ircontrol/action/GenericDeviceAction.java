package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

/**
 * Action that runs a command of any device found by its id, such as the UDP, TCP, serial or relay
 * devices; it is read from the action types "Generic" and "UDP". Device, command and the run
 * itself are those of IrAction.
 */
public class GenericDeviceAction extends IrAction {

	public GenericDeviceAction() {
		super();
	}

	public GenericDeviceAction(String device, String command) {
		super(device, command);
	}

	public GenericDeviceAction(Node node) {
		super(node);
	}

	@Override
	public String getTypeName() {
		return "Generic";
	}

	@Override
	public String getDisplayName() {
		return "Device Action";
	}

	/**
	 * copy and clone both go through duplicate, so overriding duplicate changes all three.
	 */
	@Override
	public Action copy() {
		return duplicate();
	}

	@Override
	public Object clone() {
		return duplicate();
	}

	@Override
	public IrAction duplicate() {
		// Device and command come through the constructor, and onEvent copies the remaining base
		// state.
		GenericDeviceAction copy = new GenericDeviceAction(getDevice(), getCommand());
		onEvent(copy);
		return copy;
	}
}
