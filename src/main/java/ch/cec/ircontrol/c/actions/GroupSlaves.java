/*
 * Puts the listed slave devices into a group under the given master. The master's sync status is
 * fetched first. When every requested slave's IP already appears among the master's slaves,
 * nothing is changed. Otherwise each slave is detached from whatever group it is in, and then a
 * single AddSlave carrying all slave IPs is sent to the master.
 */
package ch.cec.ircontrol.c.actions;

import java.util.ArrayList;

import ch.cec.ircontrol.action.BluesoundAction;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.AddSlave;
import ch.cec.ircontrol.commands.RemoveSlave;
import ch.cec.ircontrol.commands.SyncStatus;
import ch.cec.ircontrol.gateway.BluesoundGateway;

public class GroupSlaves extends Action {	
	
	private ArrayList<String> slaveNames = new ArrayList<String>();
	
	public GroupSlaves(BluesoundSystem imp, BluesoundAction params) {
		super(imp,params);
	}
	/**
	 * True only when the filled-in status lists at least one slave.
	 */
	private boolean hasSlaves(SyncStatus syncStat){
		String[] slaves = syncStat.getSlaves();
		if(slaves.length>0) return true;
		else return false;
	}
	
	/**
	 * Null and empty master names both become null, so callers test a single case.
	 */
	private String getMasterName(SyncStatus syncStat){
		String master = syncStat.getMaster();
		if(master == null || master.length()==0){
			return null;
		}else{
			return master;
		}
	}

	@Override
	public void execute() {
		String master = getParams().getParameterValue("master");
		BluesoundGateway masterGW = getController().findGatewayById(master);		
		SyncStatus masterSyncStat = new SyncStatus();
		// The status object is filled in by send, so it can be read only after this call.
		masterGW.send(masterSyncStat,true);
		boolean alreadyGrouped = false;
		if(this.hasSlaves(masterSyncStat)){
			String[] slaves = getParams().getParameterValues("slave");	
			int found=0;
			// Counts requested slaves whose resolved IP is in the master's slave list; the break
			// stops one slave from being counted twice. Example: slaves A and B requested, master
			// lists only A's IP, so found is 1, not 2, and the group is rebuilt.
			for(String slavename : slaves){
				BluesoundGateway slaveDevice = getController().findGatewayById(slavename);
				for(String cur : masterSyncStat.getSlaves()){
					if(slaveDevice.resolveIp().equals(cur)){
						found++;
						break;
					}
				}					
			}			
			if(found==getParams().getParameterValues("slave").length){
				alreadyGrouped = true;
			}
			
		}
		if(!alreadyGrouped){
			//Remove each Slave from all Groups (Standalone or Multi)
			for(String slavename : getParams().getParameterValues("slave")){
				BluesoundGateway slaveDevice = getController().findGatewayById(slavename);
				SyncStatus slaveSyncStat = new SyncStatus();				
				slaveDevice.send(slaveSyncStat,true);
				
				// A slave that follows a master is removed from that master; a slave that is
				// itself a master releases its own slaves instead.
				String slaveMaster = getMasterName(slaveSyncStat);				
				if(slaveMaster!=null){
					BluesoundGateway masterToRemove = getController().findGatewayByName(slaveMaster);					
					String ip = slaveDevice.resolveIp();
					RemoveSlave removeCmd = new RemoveSlave(new String[]{ip});
					masterToRemove.accept(removeCmd);
				}else if(slaveSyncStat.getSlaves().length>0){
					String[] slaves = slaveSyncStat.getSlaves();
					RemoveSlave removeCmd = new RemoveSlave(slaves);
					slaveDevice.accept(removeCmd);
				}			
			}
			
			// IPs are resolved in parameter order and sent to the master in one AddSlave.
			String[] slaves = getParams().getParameterValues("slave");
			String[] ips = new String[slaves.length];
			for(int i=0;i<slaves.length;i++){
				ips[i] = getController().findGatewayById(slaves[i]).resolveIp();
			}
			AddSlave addcmd = new AddSlave(ips);					
			masterGW.accept(addcmd);
		}
	}
}
