/*
 * Finds Harmony hubs with a reverse handshake: a UDP broadcast asks hubs on the LAN to open a TCP
 * connection back to local port 6444, where a listener task collects their replies. Each reply is
 * parsed into HarmonyGatewayInfo, cached in a static map by sender IP, fired as a network event,
 * given a MAC from the ARP table and reported through notifyDevice. The running4 flag is shared by
 * start, stop and the listener loop, and the loop also clears it itself after about 30 seconds.
 * createDevice2 later turns a reported device into a configured HarmonyGateway.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.harmony.HarmonyGateway;
import ch.cec.ircontrol.harmony.HarmonyGateway.HarmonyGatewayInfo;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.HashMap;

public class HarmonyDiscovery extends AbstractDiscovery {

	/**
	 * Holds the last raw reply for each hub IP across all instances, because the map is static; a
	 * later reply from the same IP replaces the earlier one.
	 */
	private static HashMap<String,String> responses = new HashMap<String, String>();

	public boolean running4;

	@Override
	public NetworkGateway createDevice2(DiscoveredDevice device) {
		HarmonyGateway gw = new HarmonyGateway();
		// The discovered device carries the IP as its id and the MAC as its host, as set in
		// getTag.
		gw.setConfiguredIp(device.getDeviceId());
		gw.setMacAddress(device.getHost());
		gw.setNetName(device.getName());
		HarmonyGatewayInfo hgwi = (HarmonyGatewayInfo) device.getSource();
		if(hgwi!=null){
			// The port text comes from the hub's reply; a non-numeric value makes parseInt throw
			// here.
			gw.setPort(Integer.parseInt(hgwi.getPort()));
		}
		return gw;
	}

	@Override
	public void start() {

		running4 = true;

		// The TCP listener is submitted before the broadcast task, so it is already being set up
		// while hubs are asked to connect back.
		getTag();

		ThreadPool.execute(new TaskBase() {
			public void execute() {
				try {
					DatagramSocket datagramSocket = new DatagramSocket();
					datagramSocket.setBroadcast(true);
					
					// The trailing 6444 names the TCP port that the listener in getTag binds.
					String discoverRequest = "_logitech-reverse-bonjour._tcp.local.\n6444";
					byte[] discoverBytes = discoverRequest.getBytes();
					DatagramPacket discoveryPacket = new DatagramPacket(discoverBytes, discoverBytes.length, InetAddress.getByName("255.255.255.255"), 5224);
					datagramSocket.send(discoveryPacket);
					datagramSocket.close();
					
					Log.logInfo("Broadcast to " + "255.255.255.255:5224", LogCategory.NETWORK);
				}catch (Exception e) {
					Log.logErrorWithCause("Error while broadcasting for Harmony Gateway", LogCategory.NETWORK, e);
				}
			}
		}, "Harmony Gateway Broadcasting");
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		
		return HarmonyGateway.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		
		return createDevice2(device);
	}
	
	@Override
	public void stop() {
		running4 = false;
	}
	
	protected void getTag() {
		ThreadPool.execute(new CancellableTask() {
			public void execute() {
				try {
					ServerSocket broadcastSocket = new ServerSocket(6444);
					// The 2 second accept timeout makes accept throw regularly, so the loop can
					// re-check running4 and the 30 second limit even when no hub connects.
					broadcastSocket.setSoTimeout(2000);
					long startTime = new Date().getTime();
					while(running4){
						try {
							
							Socket socket = broadcastSocket.accept();
							StringBuilder sb = new StringBuilder();
							try {
								socket.setReceiveBufferSize(8192);
								InputStream is = socket.getInputStream();
								int read = 0;
								byte[] buffer = new byte[1024];
								// Reading continues until the hub closes the connection, so a
								// reply split over several segments is read in full.
								do{
									read = is.read(buffer);
									if(read > 0){
										sb.append(new String(buffer, 0, read));
									}
								}while(read > 0);
							} finally {
								socket.close();
							}
							// An empty reply is turned into an exception, so the catch below skips
							// this connection without reporting a device.
							if(sb.length() == 0){
								throw new java.io.EOFException();
							}
							

							Log.logDebug("Broadcast Message: " + sb.toString(), LogCategory.NETWORK);
							Log.logInfo("Harmony Hub detected at ip " + socket.getInetAddress().getHostAddress(), LogCategory.GATEWAYCOMM);

							responses.put(socket.getInetAddress().getHostAddress(), sb.toString());
							
							HarmonyGatewayInfo hgwi = new HarmonyGatewayInfo(sb.toString());

							Event newEvent = new Event("Network", "broadcastresult", socket.getInetAddress().getHostAddress(), hgwi);
							EventDispatcher.fire(newEvent );
							
							DiscoveredDevice newDevice = new DiscoveredDevice(socket.getInetAddress().getHostAddress(), hgwi.getHostName(), hgwi.getFriendlyName(), hgwi);

							newDevice.setName(socket.getInetAddress().getHostName());
							
							// The ARP entry is refreshed first, so the MAC lookup can succeed for
							// a hub that has just made contact.
							NetworkScanner.getInstance().refreshArpEntry(newDevice.getDeviceId());
							String mac = NetworkScanner.getInstance().getMacForIp(newDevice.getDeviceId());
							newDevice.setDeviceClass(HarmonyGateway.class);
							newDevice.setHost(mac);

							notifyDevice(newDevice);

						} catch (Exception e) {
						}
						// The limit is measured from when the listener started, not from the last
						// reply; a hub replying at 29 s is still handled, and the loop ends on the
						// first pass after 30 s.
						if(new Date().getTime()-startTime>30000){
							//switch off after 30 seconds
							running4 = false;
						}
					}
					// Closing the server socket frees port 6444, so a later start can bind it
					// again.
					broadcastSocket.close();
				} catch (Exception e) {
					Log.logErrorWithCause("Error while listen on Harmony Broadcast", LogCategory.NETWORK,e);
				}
			}

			@Override
			public void cancel() {
			}
		}, "Harmony Broadcast");
	}
	
}
