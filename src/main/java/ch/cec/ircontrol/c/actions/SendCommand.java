/*
 * Sends the action's operation name as a command to the target device and keeps the device's
 * result value for getResult.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.gateway.BluesoundGateway;

public class SendCommand extends Action {
	
	String result;
	
	public SendCommand(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		// The operation name is used directly as the command, so any operation the device knows
		// can pass through this class.
		ValueResponse response = new ValueResponse(getParams().getOperation());
		BluesoundGateway targetDevice = getTargetDevice();		
		targetDevice.accept(response);
		this.result = response.getValue("result");
	}
	
	public String getResult(){
		return this.result;
	}

}
