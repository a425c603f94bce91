/*
 * Queues the file named by the file parameter on the target device and stores the device's result
 * value in the result field.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AddFile;

public class PlayFile extends Action{
	public PlayFile(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}
	String result;
	@Override
	public void execute() {
		
		AddFile cmd2 = new AddFile(
        		getParams().getParameterValue("file")
        		);

		// The play parameter is copied only when present; without it the command carries only the
		// file.
		if(getParams().getParameterValue("play") != null){
			cmd2.putParam("play", getParams().getParameterValue("play"));
		}
		
		getTargetDevice().accept(cmd2);			
		this.result = cmd2.getValue("result");		
	}
	
	

}
