package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.itach.ItachGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class ITachDiscovery extends AbstractDiscovery{

	private MulticastSocket socket;
	
	private boolean running6 = false ;

	@Override
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		ItachGateway gw = new ItachGateway();
		gw.setDeviceTypeName(device.getServiceType());
		gw.setConfiguredIp(device.getDeviceId());
		gw.setMacAddress(device.getHost());
		gw.setPort(ItachGateway.getDefaultPort());
		gw.setNetName(device.getName());
		return gw;
	}

	@Override
	public void start() {
		running6 = true;
		
		// Releases the discovery port from any running Broadcast, so the multicast socket below
		// can bind it.
		Broadcast.killBroadcast(ItachGateway.getDiscoveryPort());
		ThreadPool.execute(new TaskBase() {
			public void execute() {
				try {
					socket = new MulticastSocket(ItachGateway.getDiscoveryPort());
					InetAddress address = InetAddress.getByName("239.255.250.250");
					socket.joinGroup(address);
					// The 5 second timeout wakes receive regularly, so a cleared running6 ends the
					// loop; the resulting SocketTimeoutException is ignored below.
					socket.setSoTimeout(5000);
					socket.setTimeToLive(255);
					
					while(running6) {
						try{
							byte[] buffer = new byte[15000];

							DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
							socket.receive(dp);

							// Copies only the received bytes, since the 15000 byte buffer is
							// larger than a beacon.
							byte[] data = new byte[dp.getLength()];
							System.arraycopy(dp.getData(), 0, data, 0, data.length);
							String msgData = new String(data);
							
							


							DiscoveredDevice device = new DiscoveredDevice(dp.getAddress().getHostAddress(), msgData, data);
							
							NetworkScanner.getInstance().loadArpTable();
							String mac = NetworkScanner.getInstance().getMacForIp(device.getDeviceId());
							
							if(StringUtils.isEmpty(mac)){
								mac = NetworkScanner.getInstance().resolveMacForIp(device.getDeviceId());
							}
							
							device.setDeviceClass(ItachGateway.class);
							device.setName(dp.getAddress().getHostName());
							device.setHost(mac);

							// Records the MAC and IP pair in the scanner, so later lookups by MAC
							// find this address.
							NetworkScanner.getInstance().putMacAddress(mac, device.getDeviceId());
					
							// Skips the seven characters of the marker plus one separator; for
							// text containing <-Model=ABC> the service type becomes ABC.
							int ix1 = msgData.indexOf("<-Model") + 8;
							int ix2 = msgData.indexOf(">", ix1);
							device.setServiceType(msgData.substring(ix1, ix2));
							
							notifyDevice(device );
						} catch (SocketTimeoutException e) {
						} catch (Exception e) {
							Log.logErrorWithCause("Error while receiving GC iTach Broadcast Response", LogCategory.NETWORK, e);
						}
					}
				} catch (Exception e) {
					Log.logErrorWithCause("Error while calling GC iTach Broadcast", LogCategory.NETWORK, e);
				}
				socket.close();
			}
		}, "Itach Broadcast Service");
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return ItachGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		
		return createDevice2(device);
	}

	@Override
	public void stop() {
		running6 = false;
	}

}
