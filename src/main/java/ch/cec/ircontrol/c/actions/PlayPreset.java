/*
 * Sends a Preset command with the given id to the target device and exposes the device's result
 * value through getResult.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;

public class PlayPreset extends Action{
	public PlayPreset(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}
	String result;
	@Override
	public void execute() {
		ValueResponse cmd2 = new ValueResponse("Preset");
		// The id is passed through as text without checking.
		cmd2.putParam("id", getParams().getParameterValue("id"));
		getTargetDevice().accept(cmd2);
		this.result = cmd2.getValue("result");	
	}
	
	public String getResult(){
		return result;
	}

	
	
}
