/*
 * Refreshes the controller's active-gateway list from every gateway, then writes the resulting
 * group to the debug log.
 */
package ch.cec.ircontrol.c.actions;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

public class LogSyncState extends Action {
	
	public LogSyncState(BluesoundSystem imp, BluesoundAction params) {
		super(imp, params);
	}
	@Override
	public void execute() {
		BluesoundGateway[] allgws = getController().getGateways();
		for(BluesoundGateway cur : allgws){
			getController().updateActiveGateway(cur);
		}
		BluesoundGateway[] syncgws = getController().getActiveGateways(); 
		String str = "No Group";
		// The first active gateway is reported as master and the rest as slaves, e.g. [A, B] gives
		// "Master: A, Slave: B"; an empty list leaves "No Group".
		for(int i=0;i<syncgws.length;i++){
			if(i==0)
				str = "Master: "+syncgws[i].getGatewayId();
			else
				str += ", Slave: "+syncgws[i].getGatewayId(); 
		}
		Log.logDebug("Sync State: "+str, LogCategory.GATEWAYCOMM);
	}
	
}
