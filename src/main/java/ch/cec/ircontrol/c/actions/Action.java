package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.log.ControlRegistry;

/**
 * Base for one device command: it holds the system controller and the action parameters that each
 * subclass reads in execute().
 */
public abstract class Action {	
	private BluesoundSystem controller; 
	private BluesoundAction params;
	public Action(BluesoundSystem imp, BluesoundAction params){
		controller=imp;
		this.params=params;
	}
	public abstract void execute();
	protected BluesoundSystem getController(){
		return controller;
	}
	protected BluesoundAction getParams(){
		return this.params;
	}
	/**
	 * Determines the Target Gateway by 
	 *	1. checking if a device parameter was explicitly set in action
	 *	2. checking if there is a current working Gateway
	 *  3. fallback to the default Gateway
	 *	 
	 * @return the Gateway.
	 */
	public BluesoundGateway getTargetDevice() {
		String deviceName = getParams().getParameterValue("device");
		if(deviceName!=null){
			BluesoundGateway gw = ControlRegistry.getInstance().findGatewayOfType(deviceName,BluesoundGateway.class);
			if(gw!=null)return gw;
		}
		// A named device that is not registered as a BluesoundGateway falls through to the working
		// gateway rather than failing.
		if(getController().getWorkingGateway()!=null){
			return getController().getWorkingGateway();
		}	
		return getController().getDefaultGateway();
	}
}
