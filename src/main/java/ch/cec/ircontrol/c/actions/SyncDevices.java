/*
 * Toggles one device's membership in the controller's sync group, in which the first active
 * gateway is the master. A member that is the master dissolves the whole group; any other member
 * is removed from the master. A device outside the group either becomes the first active gateway,
 * when there is no group, or is added as a slave to the master. Every path ends by firing a
 * SyncType event for the device.
 */
package ch.cec.ircontrol.c.actions;

import java.util.ArrayList;
import java.util.Collections;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AddSlave;
import ch.cec.ircontrol.commands.RemoveSlave;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.BluesoundGateway.SyncType;

public class SyncDevices extends Action{
	public SyncDevices(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}

	@Override
	public void execute() {
		String deviceName = getParams().getParameterValue("device");
		BluesoundGateway gw = getController().findGatewayById(deviceName);
		// The active gateways are copied into a list for contains and index lookups; the
		// controller's own list is changed only through its methods.
		BluesoundGateway[] sync_gws = getController().getActiveGateways();
		ArrayList<BluesoundGateway> gws = new ArrayList<BluesoundGateway>();
		Collections.addAll(gws, sync_gws);
		Event evt;
		
		if(gws.contains(gw)){
			//Remove
			if(gws.get(0).equals(gw)){
				// A master with no other members sends no RemoveSlave but is still reset.
				if(gws.size()>1){
					//The 1st Element is the master, remove all others from it
					String[] secondaries = new String[gws.size()-1];
					for(int i=0;i<secondaries.length;i++){
						secondaries[i]=gws.get(i+1).resolveIp();
					}
					RemoveSlave cmdRemoveslave = new RemoveSlave(secondaries);
					
					gw.accept(cmdRemoveslave);
					
				}
				// All members, the master included, are announced as independent before the active
				// list is cleared.
				for (BluesoundGateway cur : gws) {
					EventDispatcher.fire(new Event(cur.getGatewayId(), "SyncType", SyncType.INDEPENDENT));
				}
				getController().clearActiveGateways();
				evt = new Event(gw.getGatewayId(), "SyncType", SyncType.INDEPENDENT);
			}else{
				// A non-master member is detached through the master and then dropped from the
				// active list.
				RemoveSlave cmdRemoveSlave = new RemoveSlave(new String[]{gw.resolveIp()});						
				((BluesoundGateway)gws.get(0)).accept(cmdRemoveSlave);
				getController().removeActiveGateway(gw);
				
				if(gws.size()==1){
					EventDispatcher.fire(new Event(gws.get(0).getGatewayId(), "SyncType", SyncType.INDEPENDENT));
					getController().clearActiveGateways();
				}
				evt = new Event(gw.getGatewayId(), "SyncType", SyncType.INDEPENDENT);
			}			
		}else{			
			// With no group, the device becomes the first active gateway and is announced as the
			// controller's default gateway.
			if(gws.size()==0){
				//Set to working
				getController().insertActiveGateway(gw, -1);
				evt = new Event(gw.getGatewayId(), "SyncType", SyncType.CONNECTED);
				EventDispatcher.fire(new Event(getController().getGatewayId(), "defaultGateway", gw.getGatewayId()));
			}else{
				//AddSlave
				AddSlave addSlave = new AddSlave(new String[]{gw.resolveIp()});
				((BluesoundGateway)gws.get(0)).accept(addSlave);
				// The new slave is added to the active list after the master accepts it, and the
				// master and slave are then announced with their roles.
				getController().insertActiveGateway(gw, -1);
				EventDispatcher.fire(new Event(((BluesoundGateway)gws.get(0)).getGatewayId(), "SyncType", SyncType.MASTER));
				evt = new Event(gw.getGatewayId(), "SyncType", SyncType.SLAVE);				
			}
		}		
		// The event for the toggled device is fired last, after any events about other members.
		EventDispatcher.fire(evt);
	}
	


}
