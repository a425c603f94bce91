/*
 * Finds myStrom switches through two channels started together: an mDNS query for _hap._tcp.local
 * services and a UPnP search for mystrom through the registered UPnP gateway. mDNS answers arrive
 * asynchronously through onResponse, which keeps only services whose display name mentions switch
 * or outlet, while UPnP hits are reported directly by addUpnpDevice. Both paths look up a MAC and
 * call notifyDevice. createDevice2 builds a MyStromGateway and takes its port from the DnsService
 * stored as the device source.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.MyStromGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.MulticastDns.ResponseListener;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.upnp.UpnpDevice;
import ch.cec.ircontrol.upnp.UpnpDiscovery;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.log.ControlRegistry;

public class MyStromDiscovery extends AbstractDiscovery implements ResponseListener{

	/**
	 * The UPnP device name serves as the IP for MAC resolution and as the device id; no source is
	 * attached.
	 */
	private void addUpnpDevice(UpnpDevice device){

		String mac = NetworkScanner.getInstance().resolveMacForIp(device.getName());
		DiscoveredDevice  newDevice  = new DiscoveredDevice(device.getName(), mac, device.getInfo("friendlyName"), null);
		newDevice.setDeviceClass(MyStromGateway.class);

		notifyDevice(newDevice);
	}
	
	@Override
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		// Expects the DnsService attached by onResponse; the gateway port comes from the
		// advertised service.
		DnsService dnsService = (DnsService) device.getSource();
		MyStromGateway gw = new MyStromGateway();
		gw.setConfiguredIp(device.getDeviceId());
		gw.setMacAddress(device.getHost());
		gw.setPort(dnsService.getPort());
		gw.setNetName(device.getName());
		return gw;
	}

	@Override
	public void start() {
		ThreadPool.execute(new TaskBase() {
			public void execute() {
				
				MulticastDns mDns = MulticastDns.getInstance();
				// The listener is registered before the query, so responses to it reach
				// onResponse.
				mDns.addListener(MyStromDiscovery.this);
				mDns.query("_hap._tcp.local");
				
				//also search myStrom devices using UPnP discovery
				
				for(UpnpDevice device:ControlRegistry.getInstance().findGatewayOfType("gw.UPnP",UpnpDiscovery.class).searchDevices("mystrom")){
					addUpnpDevice(device);
				}


			}
		}, "MyStrom Broadcasting Service");
	}

	@Override
	public void onResponse(DnsService dnsService) {
		
		// The service name is matched case-sensitively, while switch and outlet are matched
		// case-insensitively; for example, a name containing Outlet passes.
		if(dnsService.getDisplayName().indexOf("_hap._tcp.local")>=0 && (dnsService.getDisplayName().toLowerCase().contains("switch") || dnsService.getDisplayName().toLowerCase().contains("outlet"))){

			// Tries the cached table first, then an ARP refresh, then active resolution, each only
			// if the step before gave no MAC.
			String mac = NetworkScanner.getInstance().getMacForIp(dnsService.getHost());
			if(StringUtils.isEmpty(mac)){
				NetworkScanner.getInstance().refreshArpEntry(dnsService.getHost());
				mac = NetworkScanner.getInstance().getMacForIp(dnsService.getHost());
				if(StringUtils.isEmpty(mac)){
					mac = NetworkScanner.getInstance().resolveMacForIp(dnsService.getHost());
				}
			}

			DiscoveredDevice  newDevice  = new DiscoveredDevice(dnsService.getHost(), mac, dnsService.getAttribute("fn"), dnsService);
			newDevice.setDeviceClass(MyStromGateway.class);
			newDevice.setName(dnsService.getIp());
			// A name containing outlet marks the second switch model; every other accepted name is
			// labelled as the first model.
			if(dnsService.getDisplayName().toLowerCase().contains("outlet")){
				newDevice.setServiceType("myStrom Wifi Switch 2");
			}else{
				newDevice.setServiceType("myStrom Wifi Switch");
			}
			
			notifyDevice(newDevice);
		}
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return MyStromGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		
		return createDevice2(device);
	}

	@Override
	public void stop() {

	}
}
