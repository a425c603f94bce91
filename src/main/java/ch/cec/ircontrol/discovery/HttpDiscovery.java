/*
 * Discovers Broadlink gateways. start() clears any broadcast on port 80, then hands a receiver to
 * a DiscoveryRequest. Each non-null result has its device type read from the raw probe response,
 * its class set to BroadlinkGateway and its MAC looked up through NetworkScanner before
 * notifyDevice reports it. createDevice2 builds the gateway from that IP and MAC, with the port
 * from BroadlinkGateway.getPort2().
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.broadlink.BroadlinkGateway;
import ch.cec.ircontrol.broadlink.DiscoveryRequest;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;

public class HttpDiscovery extends AbstractDiscovery {

	protected HttpDiscovery() {
	}
	
	@Override	
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		BroadlinkGateway device2 = new BroadlinkGateway();
		device2.setConfiguredIp(device.getDeviceId());
		device2.setMacAddress(device.getHost());
		device2.setPort(BroadlinkGateway.getPort2());
		device2.setNetName(device.getName());
		return device2;

	}

	@Override
	public boolean supports(Class<? extends Gateway> deviceClass) {
		return BroadlinkGateway.class.equals(deviceClass);
	}

	@Override
	protected void start() {
		Broadcast.killBroadcast(80);
		DiscoveryRequest req = new DiscoveryRequest(new Receiver() {
			
			@Override
			public void receive(Object asyncResult) {
				DiscoveredDevice device = (DiscoveredDevice)asyncResult;
				if (device != null) {
					byte[] probeResponse = (byte[])device.getSource();
					// Device type code, little endian in bytes 52 and 53
					int sType1 = (((probeResponse[53] & 0xFF) << 8) | (probeResponse[52] & 0xFF));
					device.setServiceType(BroadlinkGateway.Model.fromCode(sType1).getLabel());					
					device.setDeviceClass(BroadlinkGateway.class);						
					// Reloading the ARP table lets the IP that just answered resolve to a MAC;
					// resolveMacForIp covers a missing entry.
					NetworkScanner.getInstance().loadArpTable();
					String mac = NetworkScanner.getInstance().getMacForIp(device.getDeviceId());
					if (StringUtils.isEmpty(mac)) {
						mac = NetworkScanner.getInstance().resolveMacForIp(device.getDeviceId());
					}
					device.setHost(mac);
					notifyDevice(device);
				}
			}
		});
		req.collectBroadcastAddresses();
	}

	@Override
	public void stop() {		
		Broadcast.killBroadcast(80);
	}

    @Override
    public Gateway createDevice(DiscoveredDevice device) {
        return createDevice2(device);
    }
		
}
