package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

/**
 * A command whose values come from a colour action: the device sets the action that is to be
 * sent, and the gateway reads state and colour from it.
 */
public class ModelCommand extends Command {

	/**
	 * The colour action is neither read from nor written to XML. Only the id is saved.
	 */
	private ColorAction model;

	public ModelCommand(Device2 remote) {
		super(remote);
	}

	@Override
	public Action createModel() {
		return new ColorAction(getRemote().getGatewayId(), getCommandId());
	}

	@Override
	public void copyTo(Command target) {
		super.copyTo(target);
		// The colour action is shared with the copy, not duplicated.
		if (target instanceof ModelCommand) {
			((ModelCommand) target).model = model;
		}
	}

	@Override
	public Command copy() {
		ModelCommand copy = new ModelCommand(getRemote());
		copyTo(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public EditableItem getEditItem() {
		// This command has no editor, so callers must handle null.
		return null;
	}

	public ColorAction getModel() {
		return model;
	}

	public void setModel(ColorAction model) {
		this.model = model;
	}
}
