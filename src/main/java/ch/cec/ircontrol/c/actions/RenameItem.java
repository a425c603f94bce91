/*
 * Renames an item on the target device by sending a Move from the old name to the new name.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.Move;

public class RenameItem extends Action {
	public RenameItem(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		String oldName = getParams().getParameterValue("old");
		String newName = getParams().getParameterValue("new");
		// Both names are passed on as given, including when either parameter is missing.
		Move move = new Move(oldName, newName);
		getTargetDevice().accept(move);
	}
	

}
