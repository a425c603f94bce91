/*
 * Infrared command type for the built-in blaster, with all its signal fields inherited from
 * SignalBase. The copy, clone and duplicate entry points all route through copy10, so they produce
 * the same kind of copy.
 */
package ch.cec.ircontrol.irblaster;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

import org.w3c.dom.Node;

public class IRBlasterCommand extends SignalBase {

	public IRBlasterCommand(int address, int command, int repeats, boolean addressIsRaw) {
		super(address, command, repeats, addressIsRaw);
	}

	public IRBlasterCommand(Device2 device) {
		super(device);
	}


	public IRBlasterCommand(Device2 device, Node node) {
		super(device, node);
	}

	/**
	 * The copy points at the same remote device object; copyTo then transfers the remaining state.
	 */
	public IRBlasterCommand copy10(){
		IRBlasterCommand copy = new IRBlasterCommand(this.getRemote());
		copyTo(copy);
		return copy;
	}

	@Override
	public Command copy() {
		return copy10();
	}

	@Override
	public Object clone() {
		return copy10();
	}

	@Override
	public SignalBase duplicate() {
		return copy10();
	}

	@Override
	public EditableItem getEditItem() {
		return new IRBlasterCommandEditor(this);
	}

}
