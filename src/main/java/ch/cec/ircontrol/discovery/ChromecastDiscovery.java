/*
 * Finds Chromecast devices through an mDNS query for "_googlecast._tcp.local" on the shared
 * MulticastDns instance. Each matching response becomes a DiscoveredDevice with the IP as
 * deviceId, the MAC as host, the "fn" attribute as serviceType and the IP again as name. It is
 * reported without any further check. createDevice2 turns it into a ChromecastGateway, using the
 * port from the DnsService.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.chromecast.ChromecastGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class ChromecastDiscovery extends AbstractDiscovery implements MulticastDns.ResponseListener {

	
	@Override	
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		// Source must be the DnsService set in onResponse; devices from other origins fail
		// this cast.
		DnsService dev = (DnsService)device.getSource();
		ChromecastGateway device2 = new ChromecastGateway();
		device2.setConfiguredIp(device.getDeviceId());
		device2.setMacAddress(device.getHost());
		device2.setPort(dev.getPort());
		device2.setFriendlyName(device.getServiceType());
		device2.setNetName(device.getName());
		return device2;
	}

	@Override
	public boolean supports(Class<? extends Gateway> deviceClass) {
		return ChromecastGateway.class.equals(deviceClass);
	}

	@Override
	protected void start() {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				MulticastDns mdns = MulticastDns.getInstance();
				mdns.addListener(ChromecastDiscovery.this);
				mdns.query("_googlecast._tcp.local");
			}
			
		}, "Chromecast Broadcasting Service");
	}

	@Override
	public void onResponse(DnsService service) {
		// The listener may see answers to other queries, so only this service name passes.
		if (service.getDisplayName().indexOf("_googlecast._tcp.local") >= 0) {				
			// The MAC is looked up in three steps, each tried only when the previous one gave an
			// empty result: the cached ARP entry, a refreshed entry for this host, then
			// resolveMacForIp.
			String mac = NetworkScanner.getInstance().getMacForIp(service.getHost());
			if (StringUtils.isEmpty(mac)) {
				NetworkScanner.getInstance().refreshArpEntry(service.getHost());
				mac = NetworkScanner.getInstance().getMacForIp(service.getHost());
				if (StringUtils.isEmpty(mac)) {
					mac = NetworkScanner.getInstance().resolveMacForIp(service.getHost());
				}
			}
			DiscoveredDevice device = new DiscoveredDevice(service.getHost(), mac, service.getAttribute("fn"), service);
			device.setDeviceClass(ChromecastGateway.class);
			device.setName(service.getIp());
			notifyDevice(device);
		}		
	}

	/**
	 * Nothing to end here: start() sends only an mDNS query and owns no broadcast.
	 */
	@Override
	public void stop() {
		
	}

    @Override
    public Gateway createDevice(DiscoveredDevice device) {
        return createDevice2(device);
    }
		
}
