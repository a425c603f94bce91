/*
 * Sends a Stop command to the target device, adding an id when one is given, and keeps the
 * device's result value for getResult.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;

public class StopPlayback extends Action {	
	String result;

	public StopPlayback(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		ValueResponse ctrl = new ValueResponse("Stop");

        // Without an id, Stop carries no parameters.
        if(getParams().getParameterValue("id") != null){
        	ctrl.putParam("id", getParams().getParameterValue("id"));
        }
        		
		getTargetDevice().accept(ctrl);
		this.result = ctrl.getValue("result");		
	}

	public String getResult() {
		return this.result;
	}
	
}
