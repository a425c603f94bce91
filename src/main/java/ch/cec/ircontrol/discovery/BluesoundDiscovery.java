/*
 * Finds Bluesound players by two routes started together from start(): a UDP probe broadcast on
 * port 11430 and an mDNS query for "_musc._tcp.local". Each answer gets its MAC looked up through
 * NetworkScanner and is stored in a DiscoveredDevice whose deviceId holds the IP and whose host
 * holds the MAC. verifyDevice then opens a gateway on port 11000 and asks for its sync status.
 * Only devices that answer with a name reach notifyDevice, and createDevice later builds the real
 * gateway from the same fields.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.gateway.BluesoundGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastDns;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.commands.SyncStatus;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

/**
 * Discover Bluesound Devices
 */
public class BluesoundDiscovery extends AbstractDiscovery implements MulticastDns.ResponseListener {
	
	private byte[] probePacket = {
			0x06, 0x4C, 0x53, 0x44, 0x50, 0x01, 0x05, 0x51, 0x01, (byte)0xff, (byte)0xff
	};
	
	private boolean running;

	/**
	 * Returns true only when a SyncStatus request yields a "name" attribute, and then fills
	 * serviceType with brand and modelName joined by one space. Any exception is logged and counts
	 * as false, so unreachable hosts are dropped.
	 */
	private boolean verifyDevice(DiscoveredDevice device) {
		try {
			BluesoundGateway dev = new BluesoundGateway();
			dev.setConfiguredIp(device.getDeviceId());
			dev.setMacAddress(device.getHost());
			dev.setPort(11000);
			dev.activate();
			SyncStatus status = new SyncStatus();
			dev.accept(status);
			String name = status.getAttribute("name");
			if (name == null) return false;
			device.setServiceType(status.getAttribute("brand") + " " + status.getAttribute("modelName"));
			device.setName(status.getAttribute("name"));
			return true;
		} catch (Exception e) {
			Log.logError("Error while verifying Bluesound Broadcast Response", LogCategory.GATEWAYCOMM);
		}
		return false;


	}
	
	/**
	 * Uses the same IP, MAC and port 11000 as verifyDevice, and adds the verified name as net
	 * name.
	 */
	@Override	
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		BluesoundGateway gateway = new BluesoundGateway();
		gateway.setConfiguredIp(device.getDeviceId());
		gateway.setMacAddress(device.getHost());
		gateway.setPort(11000);
		gateway.activate();
		gateway.setNetName(device.getName());
		return gateway;
	}

	@Override
	public boolean supports(Class<? extends Gateway> deviceClass) {
		return BluesoundGateway.class.equals(deviceClass);
	}

	@Override
	protected void start() {
		running = true;
		
		ThreadPool.execute(new TaskBase() {
			
				@Override
				public void execute() {
					// Clears any broadcast on port 11430 before a new one is made; stop() uses the
					// same port number, so both must change together.
					Broadcast.killBroadcast(11430);
					Broadcast broadcast = new Broadcast(new Receiver() {								
										
										@Override
										public void receive(Object asyncResult) {
											DiscoveredDevice device = (DiscoveredDevice)asyncResult;
											// The ARP table is reloaded so the IP that just
											// answered can be mapped to a MAC; resolveMacForIp is
											// the fallback when it has no entry.
											NetworkScanner.getInstance().loadArpTable();
											String mac = NetworkScanner.getInstance().getMacForIp(device.getDeviceId());
											if (StringUtils.isEmpty(mac)) {
												mac = NetworkScanner.getInstance().resolveMacForIp(device.getDeviceId());
											}
											device.setDeviceClass(BluesoundGateway.class);
											// From here on host carries the MAC, which
											// verifyDevice and createDevice2 pass to
											// setMacAddress.
											device.setHost(mac);
											if (verifyDevice(device)) {
												notifyDevice(device);
											}
										}
											
									});
					broadcast.enableResend();
					broadcast.broadcastBytes(probePacket, "255.255.255.255", 11430, "0.0.0.0");
				}
			}, "Bluesound Gateway Broadcast");
				
		ThreadPool.execute(new TaskBase() {
				@Override
				public void execute() {
					MulticastDns mdns = MulticastDns.getInstance();
					// The listener is registered before the query is sent, so early answers are
					// not missed.
					mdns.addListener(BluesoundDiscovery.this);
					mdns.query("_musc._tcp.local");
				}
				
			}, "Bluesound MDNS Broadcasting Service");


		
	}

	@Override
	public void stop() {
		running = false;		
		Broadcast.killBroadcast(11430);
	}

	@Override
	public void onResponse(DnsService service) {
		// The shared MulticastDns instance may deliver answers to other queries too, so only this
		// service name passes.
		if (service.getDisplayName().indexOf("_musc._tcp.local") >= 0) {
			NetworkScanner.getInstance().refreshArpEntry(service.getHost());
			String mac = NetworkScanner.getInstance().getMacForIp(service.getHost());
			if (StringUtils.isEmpty(mac)) {
				mac = NetworkScanner.getInstance().resolveMacForIp(service.getHost());
			}
			DiscoveredDevice device = new DiscoveredDevice(service.getHost(), mac, service.getDisplayName(), service);
			device.setDeviceClass(BluesoundGateway.class);
			if (verifyDevice(device)) {
				notifyDevice(device);
			}
		}
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		return createDevice2(device);
	}
		
}
