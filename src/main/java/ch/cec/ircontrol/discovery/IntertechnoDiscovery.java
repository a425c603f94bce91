/*
 * Finds Intertechno gateways by sending a WhatsUp broadcast on the gateway's default port; the
 * Broadcast receiver delivers each answer as a DiscoveredDevice. Before notifyDevice reports it,
 * each answer gets the gateway class and a MAC, taken from the refreshed ARP table or, failing
 * that, from active resolution. stop ends discovery by killing any broadcast on that port.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IntertechnoGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class IntertechnoDiscovery extends AbstractDiscovery{

	
	public IntertechnoDiscovery() {
		super();
	}
	
	@Override
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		IntertechnoGateway gw = new IntertechnoGateway();
		gw.setConfiguredIp(device.getDeviceId());
		gw.setMacAddress(device.getHost());
		// The port is the gateway type's default and is not taken from the reply.
		gw.setPort(IntertechnoGateway.getDefaultPort());
		gw.setNetName(device.getName());
		return gw;
	}

	@Override
	public void start() {

		ThreadPool.execute(new TaskBase() {
			public void execute() {
				// Clears a previous broadcast on the port, so the new one can listen for replies
				// there.
				Broadcast.killBroadcast(IntertechnoGateway.getDefaultPort());
				Broadcast b = new Broadcast(new Receiver() {
					public void receive(Object result) {
						DiscoveredDevice device = (DiscoveredDevice) result;
						
						NetworkScanner.getInstance().refreshArpEntry(device.getDeviceId());
						String mac = NetworkScanner.getInstance().getMacForIp(device.getDeviceId());
						// Falls back to active resolution when the ARP table still has no entry
						// for the IP.
						if(StringUtils.isEmpty(mac)){
							mac = NetworkScanner.getInstance().resolveMacForIp(device.getDeviceId());
						}

						device.setDeviceClass(IntertechnoGateway.class);
						device.setHost(mac);
						notifyDevice(device );
					}
				});
				b.sendWhatsUp(IntertechnoGateway.getDefaultPort());
			}
		}, "Intertechno Gateway Broadcast");
	}


	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return IntertechnoGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		
		return createDevice2(device);
	}

	@Override
	public void stop() {
		Broadcast.killBroadcast(IntertechnoGateway.getDefaultPort());
	}
}
