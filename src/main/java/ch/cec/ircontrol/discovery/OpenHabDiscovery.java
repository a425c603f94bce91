/*
 * Finds openHAB servers by registering with the shared mDNS client and querying their SSL server
 * service. Each matching answer becomes a device keyed by host, with the DnsService attached as
 * its source and a MAC from the cached table, a refreshed ARP entry or active resolution.
 * createDevice2 then builds an OpenHabGateway on the default port and takes its REST path from the
 * uri attribute of the service.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.MulticastDns.ResponseListener;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.openhab.OpenHabGateway;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class OpenHabDiscovery extends AbstractDiscovery implements  ResponseListener{

	private boolean running8 = false;
	
	@Override
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		OpenHabGateway gw = new OpenHabGateway();
		gw.setConfiguredIp(device.getDeviceId());
		gw.setMacAddress(device.getHost());
		gw.setPort(OpenHabGateway.getDefaultPort());
		// Relies on the DnsService that onResponse attaches as the device source.
		DnsService dnsService = (DnsService) device.getSource();
		gw.setRestPath(dnsService.getAttribute("uri"));
		gw.setNetName(device.getName());
		return gw;
	}

	@Override
	public void start() {
		running8 = true;
		ThreadPool.execute(new TaskBase() {
			public void execute() {
				
				MulticastDns mDns = MulticastDns.getInstance();
				// Registering first lets answers to the following query reach onResponse.
				mDns.addListener(OpenHabDiscovery.this);
				mDns.query("_openhab-server-ssl._tcp.local");
				
			}
		}, "OpenHab Broadcasting Service");
	}


	@Override
	public void onResponse(DnsService dnsService) {

		// The shared mDNS client may deliver answers to other queries too, so only this service
		// name is accepted.
		if(dnsService.getDisplayName().indexOf("_openhab-server-ssl._tcp.local") >=0 ){
			
			String mac = NetworkScanner.getInstance().getMacForIp(dnsService.getHost());
			if(StringUtils.isEmpty(mac)){
				NetworkScanner.getInstance().refreshArpEntry(dnsService.getHost());
				mac = NetworkScanner.getInstance().getMacForIp(dnsService.getHost());
				if(StringUtils.isEmpty(mac)){
					mac = NetworkScanner.getInstance().resolveMacForIp(dnsService.getHost());
				}
			}

			DiscoveredDevice  newDevice  = new DiscoveredDevice(dnsService.getHost(), mac, dnsService.getDisplayName() , dnsService);
			newDevice.setDeviceClass(OpenHabGateway.class);
			notifyDevice(newDevice );
		}
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return OpenHabGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		return createDevice2(device);
	}

	@Override
	public void stop() {
		running8 = false;
	}

}
