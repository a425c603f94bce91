/*
 * Sends text or bytes to a device over UDP. execute passes a UdpSequence's text through
 * processUdpCommand and sendText to exchangeUdp, which sends one datagram, waits up to 7000 ms for
 * one reply on the same socket and sets the connected state from the outcome. sendAndAwaitUdp is a
 * separate path: it sends from a fresh socket and, when a timeout is given, collects the reply
 * through a SocketBroker on the gateway's port, filtered by the gateway IP. Both paths cache the
 * resolved address and share the socket field.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.UdpSequence;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.SocketBroker;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Date;

import org.w3c.dom.Node;

public class UdpGateway extends NetworkGateway{

	/**
	 * Shared by both send paths. exchangeUdp keeps it open only while other commands are pending;
	 * sendAndAwaitUdp always closes and clears it.
	 */
	private DatagramSocket socket;
	private InetAddress address;
	/**
	 * Wait flag for sendAndAwaitUdp, set true at the start of each call and cleared by stop2.
	 */
	private boolean running2=true;

	public UdpGateway() {
		super();
	}

	public UdpGateway(Node n) {
		super(n);

	}

	@Override
	public String getTypeName() {
		return "UDP Gateway";
	}



	/**
	 * Encodes with the platform default charset. Returns null when no reply came or the reply was
	 * empty; processUdpCommand discards the result.
	 */
	protected String sendText(String seq) {

		String resultString = null;
		byte[] data=seq.getBytes();

		byte[] retBytes=exchangeUdp(data);

		if (retBytes!= null &&retBytes.length>0) {
			resultString=new String(retBytes);
		}
		return resultString;
	}

	@Override
	public void execute(Device2 device,Command com) {
		if (com instanceof UdpSequence) {

			Log.logDebug("Process command for device "+device.getGatewayId()+" on gateway " + this.getGatewayId() + ": " + com.getCommandId(), LogCategory.GATEWAYCOMM);

			processUdpCommand(device, (UdpSequence)com);

		}
	}

	public void processUdpCommand(Device2 device,UdpSequence sequence) {
		String toSend = sequence.getSequence();

		Log.logDebug("Send UDP sequence to " + this.getGatewayId() + ": " + toSend, LogCategory.GATEWAYCOMM);

		sendText(toSend);

	}

	/**
	 * A timeout of 0 means send only: the packet goes out and null is returned. Otherwise a
	 * listener is registered on the broker before sending, and the thread polls every 500 ms until
	 * a reply arrives, stop2 is called or timeout ms pass. Without a broker, the packet is still
	 * sent and null is returned.
	 */
	public synchronized byte[] sendAndAwaitUdp(byte[] seq, int timeout){
		running2=true;
		try {
			if(address==null){
				String ip=this.resolveIp();
				if(ip==null){
					initialize();  //Call Initialize to discover device, then try again
					ip=resolveIp();
				}
				if(ip!=null){
					address=InetAddress.getByName(ip);
				}
			}
			if (address != null) {
				if(socket!=null && !socket.isClosed()) socket.close();
				if(timeout==0) socket=new DatagramSocket();
				else socket=new DatagramSocket();
				byte[] buf = new byte[1024];
				for (int i = 0; i < buf.length; i++) buf[i] = 0;

				Log.logDebug("UDP Sequence sent from Gateway " + this.getGatewayId()+" Timeout = "+timeout , LogCategory.GATEWAYCOMM);
				DatagramPacket packet = new DatagramPacket(seq, seq.length, address, this.getPort());

				if(timeout== 0){
					socket.send(packet);
					return null;
				}
				SocketBroker broker=SocketBroker.open(this.getPort());
				if(broker!=null){
					final Object[] ret=new Object[1];
					// The listener interrupts this thread so its sleep ends at once when a reply
					// lands.
					final Thread f=Thread.currentThread();
					SocketBroker.BroadcastListener bl=new SocketBroker.BroadcastListener(){

						@Override
						public void onReceive(byte[] data, String ip) {
							ret[0]=data;
							f.interrupt();
						}
						
					};
					
					// Only datagrams from the gateway's own IP reach the listener.
					broker.addFilteredListener(bl,resolveIp());
					try{
						socket.send(packet);
					}catch(Exception e){
						// Removing the listener before rethrowing leaves no stale listener on the
						// broker.
						broker.removeListener(bl);
						throw e;
					}
					
					long starttime=new Date().getTime();
					//wait for Broadcast on SocketBroker
					while(running2 && ret[0]==null && (new Date().getTime() - starttime) <= timeout){
						try{
							Thread.sleep(500);
						}catch(Exception e){}

					}
					broker.removeListener(bl);
					return (byte[]) ret[0];
					
				}else{
					socket.send(packet);
					Log.logError("Error while call UPD. There is now SocketBroker for port "+this.getPort(), LogCategory.NETWORK);
				}
				
			} else {
				Log.logError("UDP Error on Gateway "+getGatewayId()+" - Gateway is not connected", LogCategory.GATEWAYCOMM);
			}
		} catch (Exception e) {
			Log.logErrorWithCause("UDP Error on Gateway "+ this.getGatewayId()+": "+  e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM, e);
			if(socket!= null && !socket.isClosed())
			{
				socket.close();
			}
		} finally {
			// The finally block runs after every return, including the early send-only one, so the
			// socket never outlives the call.
			if(socket!= null && !socket.isClosed()) socket.close();
			socket=null;
		}

		return null;
	}

	/**
	 * Sends one datagram and blocks up to 7000 ms for one reply of at most 1024 bytes; longer
	 * replies are cut to 1024. A reply marks the gateway connected, while a timeout or other
	 * failure marks it disconnected and returns null. The socket is kept for reuse only if
	 * hasPendingCommands reported work when the call began.
	 */
	protected synchronized byte[] exchangeUdp(byte[] seq) {
		byte[] data = null;
		boolean hasWrkPnding=hasPendingCommands();
		try {
			if (address == null) {
				String ip=this.resolveIp();
				if(ip==null){
					initialize();  //Call Initialize to discover device, then try again
					ip=resolveIp();
				}
				if(ip!=null){
					address=InetAddress.getByName(ip);
				}
			}
			if (address != null) {
				new DatagramSocket().close();
				if(socket==null){
					socket = new DatagramSocket();
				}
				byte[] buf = new byte[1024];
				// Cleanup buffer
				for (int i = 0; i < buf.length; i++) {
					buf[i] = 0;
				}
				DatagramPacket packet = new DatagramPacket(seq, seq.length, address, this.getPort());
				socket.send(packet);

				packet = new DatagramPacket(buf, buf.length);
				socket.setSoTimeout(7000);
				socket.receive(packet);

				Log.logDebug("UDP Response from " + this.getGatewayId() + ": " + packet.getLength() + " Bytes", LogCategory.GATEWAYCOMM);

				this.updateConnected(true);
				if(!hasWrkPnding){
					// no other commands pending
					if(!socket.isClosed()){
						socket.close();
					}
					socket=null;
				}

				// Copies only the received length; for example, a 12-byte reply yields a 12-byte
				// array, not the 1024-byte buffer.
				data = new byte[packet.getLength()];
				System.arraycopy(packet.getData(), 0, data, 0, packet.getLength());
			} else {
				Log.logError("UDP Error on Gateway "+getGatewayId()+" - Gateway is not connected", LogCategory.GATEWAYCOMM);
				this.updateConnected(false);
			}
		} catch (Exception e) {
			Log.logError("UDP Error on Gateway "+ this.getGatewayId()+": "+  e.getClass().getSimpleName(), LogCategory.GATEWAYCOMM);
			this.updateConnected(false);
		}
		return data;
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public String getXmlType() {
		return "UDP";
	}

	@Override
	public boolean canDiscover() {
		return true;
	}

	@Override
	public boolean isSecure() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		return new UdpGatewayEditor(this);
	}

	/**
	 * Ends a running sendAndAwaitUdp wait at its next 500 ms check. A call made before a wait
	 * starts has no lasting effect, because each sendAndAwaitUdp resets the flag.
	 */
	public void stop2() {
		running2 = false;
	}
}
