/*
 * Deletes the item with the numeric id parameter on the target device and keeps the device's
 * answer as the action's description.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.Delete;

public class DeleteItem extends Action {	
	public DeleteItem(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
	// Integer.parseInt throws NumberFormatException when id is missing or not a number, so nothing
	// is sent then.
	Delete del = new Delete(Integer.parseInt(getParams().getParameterValue("id")));
        
        getTargetDevice().accept(del);
        getParams().setDescription(del.getValue("deleted"));
	}

}
