/*
 * Listens on UDP port 7979 for bulb announcements and confirms each sender with a state request
 * before reporting it. start runs the receive loop on a pool thread, and the loop keeps going
 * while running7 is set; stop clears the flag, and the 1 second receive timeout lets the loop
 * notice. The first six bytes of each packet are formatted as a MAC, and isMyStromBulb accepts the
 * sender only when its state reports the type rgblamp. createDevice turns a confirmed device into
 * a MyStromBulb with its IP and MAC.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.devices.BulbStateRequest;
import ch.cec.ircontrol.devices.MyStromBulb;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

public class MyStromBulbDiscovery extends DiscoveryService{

	private MulticastSocket socket;
	
	private boolean running7 = true;

	/**
	 * Queries the state of the candidate; a reply without error whose type is rgblamp confirms it,
	 * and the canonical host name is then stored as the service type. Any exception is logged and
	 * counts as not a bulb.
	 */
	private boolean isMyStromBulb(DiscoveredDevice dd) {
		try {
		MyStromBulb mb = new MyStromBulb();
		mb.setConfiguredIp(dd.getDeviceId());
		mb.setPort(MyStromBulb.getDefaultPort());

		BulbStateRequest info = new BulbStateRequest(mb);
		mb.setInfo(info);
		
			if(info.getError()==null){
				if("rgblamp".equals(info.getParamValue("type"))){
					InetAddress address = InetAddress.getByName(dd.getDeviceId());
					dd.setServiceType(address.getCanonicalHostName());
					return true;
				}
				
			}
		} catch (Exception e) {
			Log.logError("Error while verifying MyStrom Bulb Broadcast Message", LogCategory.GATEWAYCOMM);
		}
		return false;
	}

	private void getTag() {
		try {
			
			socket = new MulticastSocket(7979);
			InetAddress address = InetAddress.getByName("255.255.255.255");
			socket.setSoTimeout(1000);
			socket.setTimeToLive(255);
			
			while(running7) {
				try{
					byte[] buffer = new byte[15000];

					DatagramPacket dp = new DatagramPacket(buffer, buffer.length);
					socket.receive(dp);

					byte[] data = new byte[dp.getLength()];
					System.arraycopy(dp.getData(), 0, data, 0, data.length);
					// Each byte prints as two upper-case hex digits and the result is then
					// lower-cased, so the bytes 12 34 56 78 9A BC give 12:34:56:78:9a:bc: with a
					// trailing colon. A packet shorter than six bytes throws here and is logged
					// below.
					String mac = String.format("%02X:%02X:%02X:%02X:%02X:%02X:",
							data[0],data[1],data[2],data[3],data[4],data[5]).toLowerCase();

					
					DiscoveredDevice device = new DiscoveredDevice(dp.getAddress().getHostAddress(), mac, data);
					
					device.setDeviceClass(MyStromBulb.class);
					
					// Only verified senders are reported; all other packets are dropped without a
					// log entry.
					if(isMyStromBulb(device)){
						notifyDevice(device );
					}
				} catch (SocketTimeoutException e) {
				} catch (Exception e) {
					Log.logErrorWithCause("Error while receiving MulticastDNS Response", LogCategory.NETWORK, e);
				}
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error while calling MulticastDNS", LogCategory.NETWORK, e);
		}
		socket.close();

		
	}

	@Override
	protected void start() {
		ThreadPool.execute(new TaskBase() {
			public void execute() {
				// The flag is set on the pool thread just before the loop, so a start after stop
				// resumes listening.
				running7 = true;
				getTag();
			}
		}, "MyStromBulb Broadcast Service");
	}

	@Override
	public boolean supports(Class<? extends Gateway> gatewayType) {
		return MyStromBulb.class.equals(gatewayType);
	}

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		MyStromBulb bulb = new MyStromBulb();
		bulb.setConfiguredIp(device.getDeviceId());
		bulb.setMacAddress(device.getHost());
		return bulb;
	}

	@Override
	public void stop() {
		running7 = false;
	}

}
