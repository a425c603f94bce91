/*
 * Represents a network gateway that is only checked for reachability and never sends commands.
 * initialize resolves the host, then a pooled task probes it twice and sets the connected state,
 * calling registerIfOnline once the probe succeeds. execute does nothing, so commands for devices
 * bound here produce no traffic. isNetworkAvailable delegates to the shared NetworkScanner ping.
 * The remaining overrides fix the type name, the XML type "CommonNetwork", the icon, no discovery
 * and no worker thread.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.net.InetAddress;

import org.w3c.dom.Node;

public class CommonGateway extends NetworkGateway {

	public CommonGateway(){
		super();
	}
	
	public CommonGateway(Node n) {
		super(n);
	}


	@Override
	public String getTypeName() {
		return "Common Gateway";
	}
	
	
	/**
	 * A missing IP marks the gateway offline right away; otherwise the probe is handed to
	 * ThreadPool.execute, so the connected state is set later by that task, not by this method.
	 */
	@Override
	public synchronized void initialize(){
		
		String host=this.resolveIp();
		if(host==null) host=resolveIp();
		if(host==null){ //no IP, can't initialize 
			updateConnected(false);
			return;
		}
		ThreadPool.execute(new TaskBase(){

			@Override
			public void execute() throws IOException {
				
				InetAddress address=InetAddress.getByName(resolveIp());
				
				// The 1000 ms probe is followed by a 2000 ms probe. The gateway is marked offline
				// only when both fail, and registerIfOnline runs only after one succeeds.
				if(address.isReachable(1000)){
					Log.logInfo("Gateway "+ getGatewayId()+" detected at "+resolveIp(),LogCategory.GATEWAYCOMM);
					updateConnected(true);
					
				}else if(address.isReachable(2000)){
					Log.logInfo("Gateway "+ getGatewayId()+" detected at "+resolveIp(),LogCategory.GATEWAYCOMM);
					updateConnected(true);
				}else{
					updateConnected(false);
					return;
				}
				registerIfOnline();
			
			}
			
			@Override
			public void onError() {
				Log.logInfo("Gateway "+ getGatewayId()+" not reachable at "+resolveIp(),LogCategory.GATEWAYCOMM);
				updateConnected(false);
			}
		},"Gateway Ping");
	
	}



	@Override
	public void execute(Device2 d,Command com) {
		//not needed
	}
	
	@Override
	public boolean isNetworkAvailable(){
		String ip=resolveIp();
		return NetworkScanner.getInstance().pingHost(ip);
	}

	@Override
	public boolean hasWorkerThread() {
		return false;
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public String getXmlType() {
		return "CommonNetwork";
	}

	@Override
	public boolean canDiscover() {
		return false;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		return new CommonGatewayEditor(this);
	}


}
