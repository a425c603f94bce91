package ch.cec.ircontrol.action;

import org.w3c.dom.Node;

/**
 * Action that sends a command of a radio control device (433 MHz switches, Broadlink RF); it is
 * stored with the action type "RC". Device, command and the run itself are those of IrAction.
 */
public class RadioControlAction extends IrAction {

	public RadioControlAction() {
		super();
	}

	public RadioControlAction(String device, String command) {
		super(device, command);
	}

	public RadioControlAction(Node node) {
		super(node);
	}

	@Override
	public String getTypeName() {
		return "RC";
	}

	@Override
	public String getDisplayName() {
		return "Radio Control Action";
	}

	/**
	 * copy and clone both return duplicate.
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
		// Device and command come through the constructor, and onEvent copies the rest.
		RadioControlAction copy = new RadioControlAction(getDevice(), getCommand());
		onEvent(copy);
		return copy;
	}
}
