/*
 * Discovers IRTrans gateways in one of two ways, chosen by whether SocketBroker already holds the
 * default port open. If it does, a shared listener registered on the broker turns incoming packets
 * into devices, and a handshake packet is broadcast to prompt replies. Otherwise a Broadcast sends
 * the text Status and its receiver gets ready-made devices. On either path the device gets the
 * IRTrans class and a MAC from ARP or active resolution before notifyDevice. stop kills the
 * broadcast, detaches the listener and clears it, so the next start registers a fresh one.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.IRTransGateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.SocketBroker.BroadcastListener;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class IrTransDiscovery extends AbstractDiscovery{
	
	/**
	 * Non-null while registered with the broker; the null check in start keeps repeated starts
	 * from adding it twice.
	 */
	private BroadcastListener listener2;
	private boolean running5 = false;

	protected IrTransDiscovery() {
		super();
	}
	
	@Override
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		IRTransGateway gw = new IRTransGateway();
		gw.setConfiguredIp(device.getDeviceId());
		gw.setMacAddress(device.getHost());
		gw.setPort(IRTransGateway.getDefaultPort());
		gw.setNetName(device.getName());
		// Expects the source to be the packet bytes; only a 78 byte status packet is parsed into
		// device details.
		byte[] rawData = (byte[]) device.getSource();
		if(rawData.length == 78){
			gw.parseDeviceInfo(rawData);
		}
		return gw;
	}

	@Override
	public void start() {
		running5 = true;

		if(SocketBroker.isOpen(Integer.valueOf(IRTransGateway.getDefaultPort()))){
			if(listener2==null){
				listener2 = new BroadcastListener() {
					@Override
					public void onReceive(byte[] bytes, String address) {
						// Packets sent from the local IP, such as this host's own broadcast, are
						// ignored.
						if(address!=null){
							if(address.equals(NetworkScanner.getInstance().getLocalIpAddress())){
								return;
							}
						}
						NetworkScanner.getInstance().refreshArpEntry(address);
						String mac = NetworkScanner.getInstance().getMacForIp(address);
						if(StringUtils.isEmpty(mac)){
							mac = NetworkScanner.getInstance().resolveMacForIp(address);
						}
						DiscoveredDevice nd = new DiscoveredDevice(address, "", bytes);
						nd.setName(NetworkScanner.getInstance().lookupHostName(address));
						nd.setHost(mac);
						nd.setDeviceClass(IRTransGateway.class);
						if(bytes.length == 78){
							//the 78 byte status packet carries the model name at offset 2
							String model = new String(bytes, 2, 8);
							// A model starting with W is labelled WiFi and any other model
							// Ethernet; for example, the bytes W1234567 give IRTrans WiFi.
							nd.setServiceType(model.startsWith("W") ? "IRTrans WiFi" : "IRTrans Ethernet" );
							nd.setModel(model);
						}
						
						notifyDevice(nd);
					}
				};
				SocketBroker.open(Integer.valueOf(IRTransGateway.getDefaultPort())).addListener(listener2);
				
			}
			try {
				Integer port = Integer.valueOf(IRTransGateway.getDefaultPort());
				SocketBroker.open(port);
				
				// The receiver stays empty because replies arrive through listener2 on the broker
				// socket.
				Broadcast b = new Broadcast(new Receiver() {
					@Override
					public void receive(Object result) {
					}
				});
				
				
				b.broadcastBytes(IRTransGateway.handshakePacket, "255.255.255.255", port, null);
				
			} catch (Exception e) {
				Log.logErrorWithCause("Error while send UDP Command on IRTransGateway", LogCategory.NETWORK, e);
			}
		}else{
			ThreadPool.execute(new TaskBase() {
				public void execute() {
					// Without a broker socket, a Broadcast owns the port, so any earlier one is
					// killed first and the new one can bind it again.
					Broadcast.killBroadcast(IRTransGateway.getDefaultPort());
					Broadcast b = new Broadcast(new Receiver() {
						@Override
						public void receive(Object result) {
							DiscoveredDevice device = (DiscoveredDevice) result;
							
							NetworkScanner.getInstance().refreshArpEntry(device.getDeviceId());
							String mac = NetworkScanner.getInstance().getMacForIp(device.getDeviceId());
							if(StringUtils.isEmpty(mac)){
								mac = NetworkScanner.getInstance().resolveMacForIp(device.getDeviceId());
							}
							
							
							
							device.setDeviceClass(IRTransGateway.class);
							device.setHost(mac);
							
							notifyDevice(device );
						}
					});
					b.broadcastText("Status", "255.255.255.255", IRTransGateway.getDefaultPort());
				}
			}, "IRTrans Gateway Broadcast");
		}
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return IRTransGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		
		return createDevice2(device);
	}

	@Override
	public void stop() {
		running5 = false;
		Broadcast.killBroadcast(IRTransGateway.getDefaultPort());
		// The listener is detached only when the broker returns a socket for the port.
		if(SocketBroker.open(Integer.valueOf(IRTransGateway.getDefaultPort()))!=null){
			SocketBroker.open(Integer.valueOf(IRTransGateway.getDefaultPort())).removeListener(listener2);
		}
		listener2 = null;
	}
}
