/*
 * Sends one UDP datagram and then gathers the replies that arrive over the next 30 seconds. Each
 * reply becomes a DiscoveredDevice, which is handed to the Receiver callback on the thread pool.
 * broadcastBytes registers the instance in a static list keyed by port, waits while another
 * broadcast on that port is registered, and runs broadcastAndListen as a pool task that
 * unregisters itself when done. Replies are read from the sending socket, a socket bound to a
 * given interface, or a SocketBroker socket that already holds the port. stop or killBroadcast
 * clears the listening flag to end the wait early.
 */
package ch.cec.ircontrol.net;

import ch.cec.ircontrol.discovery.DiscoveredDevice;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class Broadcast {
	private	Receiver callback;
	private int port;
	private int sourcePort = -1;
	private boolean listening = false;
	/**
	 * Static cache of interface broadcast host names, shared by all instances; it is filled at
	 * most once, because collection returns at once while the list is non-empty.
	 */
	private static ArrayList<String> broadcastAddresses = new ArrayList<String>();
	private boolean resendEnabled = false;
	/**
	 * Broadcasts currently registered, one entry per running instance; every access synchronizes
	 * on the list itself.
	 */
	private static final ArrayList<Broadcast> activeBroadcasts = new ArrayList<Broadcast>(); 
	
	public Broadcast(Receiver callback) {
		this.callback = callback;
	}
	
	/**
	 * Walks every interface that is up and not loopback and adds each address's broadcast address.
	 * Any exception ends the walk silently and keeps whatever was added so far; if nothing was
	 * found, the next call tries again.
	 */
	private static synchronized void collectBroadcastAddresses() {
		if (broadcastAddresses.size() > 0) return;
		try {
		    Enumeration <NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
		    while (en.hasMoreElements()) {
		    	NetworkInterface ni = en.nextElement();
		    	if (ni.isLoopback())
		            continue;
		        if (!ni.isUp())
		            continue;
		        List<InterfaceAddress> networkAdresses = ni.getInterfaceAddresses();
		        for (InterfaceAddress address : networkAdresses) {
		        	InetAddress inet = address.getBroadcast();
		            if (inet == null)
		                continue;
		            broadcastAddresses.add(inet.getHostName());
		        }
		    }
		} catch (Exception e) {}
	}
	
	/**
	 * Runs the callback as a pool task at priority 10, so a slow receiver does not hold up the
	 * receive loop.
	 */
	private void notifyResponse(final DiscoveredDevice device) {
		ThreadPool.executeWithPriority(new TaskBase() {
			@Override
			public void execute() {
				callback.receive(device);
			}
		}, "Call broadcast response handler", 10);
	}
	
	
	/**
	 * result is a one-element out-parameter; result[0] is replaced by the replies collected so far
	 * after every receive timeout or receive error.
	 */
	private void broadcastAndListen(byte data[], String ip, int port, String onInterface, DiscoveredDevice[][] result)  {
		listening = true;
		collectBroadcastAddresses();
		List<DiscoveredDevice> results = new ArrayList<DiscoveredDevice>();
		try {
			/*
			 * 1) Send broadcast packet
			 */
			
			DatagramSocket sck;
			// A broker-owned socket on sourcePort is reused when one is open; otherwise a new
			// socket is bound to sourcePort, or to an ephemeral port when sourcePort is -1.
			if (SocketBroker.isOpen(sourcePort) && sourcePort != -1) {
				sck = SocketBroker.open(sourcePort).getSocket();
			} else {
				if (sourcePort != -1) {
					sck = new DatagramSocket(sourcePort);
				} else {
					sck = new DatagramSocket();	
				}
			}
			sck.setBroadcast(true);
			try {
				sck.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
				// The 2 second timeout is replaced by the 1 second timeout set before each receive
				// below.
				sck.setSoTimeout(2000);
				Log.logInfo("Broadcast to "+ip+":"+port,LogCategory.NETWORK);
				// For the limited broadcast address, the same packet is also sent to each
				// collected subnet broadcast address, so it goes out on every interface that is
				// up.
				if ("255.255.255.255".equals(ip)) {
					for (String address : broadcastAddresses) {
						sck.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
						Log.logInfo("Broadcast to "+address+":"+port,LogCategory.NETWORK);
					}
				}
			} catch (Exception e) {
				Log.logErrorWithCause("Error while send Broadcast to ip "+ip+":"+port, LogCategory.NETWORK, e);
				// Only sockets that SocketBroker does not own are closed; a shared socket must
				// stay open for its other users.
				if (!SocketBroker.isOpen(sourcePort)) {
					sck.close();
				}
				return;
			}
			
			/*
			 * 2) Await responses
			 */
			
			if(SocketBroker.isOpen(port)) {
				if (!SocketBroker.isOpen(sourcePort)) {
					sck.close();
				}
				listenOnSharedSocket();
				return;
			}
			long startTime = new Date().getTime();
			// With onInterface, replies are read on a new socket bound to the target port on that
			// address; without it, they are read on the sending socket, that is, on its source
			// port.
			if (onInterface != null) {
				if (!SocketBroker.isOpen(sourcePort)) {
					sck.close();
				}
				sck = new DatagramSocket(port, InetAddress.getByName(onInterface));
			}
			long timeout = 30*1000;
			int resent = 0;
			// Runs until 30 seconds have passed since sending or until listening is cleared; each
			// receive blocks at most 1 second, so stop takes effect within about a second.
			while (new Date().getTime()-startTime < timeout && listening) {
				try {
					byte[] receive = new byte[15000];		
					DatagramPacket packet = new DatagramPacket(receive, receive.length);
					sck.setSoTimeout(1000);
					sck.receive(packet);
					String sIp = packet.getAddress().getHostAddress();
					// Packets from this host's own address, such as its own broadcast, are
					// skipped.
					if (sIp == null || sIp.equals(NetworkScanner.getInstance().getLocalIpAddress())) continue; // Ignore own broadcasts
					// Probes the sender and ignores the result; when no MAC is known afterwards,
					// the ARP table is reloaded before the MAC lookup below.
					packet.getAddress().isReachable(1000);
					if (NetworkScanner.getInstance().getMacForIp(packet.getAddress().getHostAddress()) == null) {
						NetworkScanner.getInstance().loadArpTable(); // Device is not in arp cache, reload
					}
					// Copies exactly the received length, because the 15000-byte buffer is larger
					// than most packets.
					byte rData[] = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), 0, rData, 0, rData.length);
					String textData = new String(packet.getData()).trim();
					DiscoveredDevice d = new DiscoveredDevice(sIp, textData, rData);
					d.setName(NetworkScanner.getInstance().lookupHostName(sIp));
					String mac = NetworkScanner.getInstance().getMacForIp(sIp);
					if (mac == null) {
						mac = NetworkScanner.getInstance().resolveMacForIp(sIp);
					}
					// The device's host field is set to the MAC address, taken from the ARP cache
					// or resolved on demand.
					d.setHost(mac);
					try {
						notifyResponse(d);
					} catch (Throwable e) {
						Log.logErrorWithCause("Error while calling Broadcast response Handler", LogCategory.NETWORK, e);
					}
					Log.logDebug("Broadcast response from gateway: "+packet.getAddress().getHostAddress(),LogCategory.NETWORK);
					results.add(d);
				} catch (SocketTimeoutException e) {
					// A quiet second refreshes result[0], so the array always holds the replies
					// received up to the last timeout.
					result[0] = (DiscoveredDevice[])results.toArray(new DiscoveredDevice[results.size()]);;
				} catch (Exception e) {
					Log.logErrorWithCause("Error while listen to Port "+port, LogCategory.NETWORK, e);
					result[0] = (DiscoveredDevice[])results.toArray(new DiscoveredDevice[results.size()]);;
				}
				// resent counts loop iterations, whether or not a packet was received. When resend
				// is enabled, iterations 0, 2, 4, 6 and 8 each resend once, so at most five
				// resends happen, each from a fresh ephemeral socket and to ip only, not to the
				// subnet addresses.
				if (resent < 10) {
					if ((resent%2) == 0) { // Try each second time to resent broadcast
						if (resendEnabled) {
							ThreadPool.executeWithPriority(new TaskBase() {
								@Override
								public void execute() throws IOException {
									DatagramSocket resendSck = new DatagramSocket();
									try {
										resendSck.send(new DatagramPacket(data, data.length, InetAddress.getByName(ip), port));
									} finally {
										resendSck.close();
									}
									Log.logDebug("Broadcast resent to "+ip+":"+port,LogCategory.NETWORK);
								}
							},"Resend broadcast to port "+port,10);
						}
					}
				}
				resent++;
			}
			// The socket is closed here unless SocketBroker holds the listening port.
			if (!SocketBroker.isOpen(port)) {
				sck.close();
			}
			Log.logDebug("Stop listening to broadcast port "+port,LogCategory.NETWORK);
		} catch (Exception e) {
			Log.logErrorWithCause("Unknown error while send Broadcast to ip "+ip+":"+port, LogCategory.NETWORK, e);
		}			
	}
	
	
	/**
	 * Stops every registered broadcast on the port and reports whether there was one. Entries
	 * leave the list only when their own task ends.
	 */
	public static boolean killBroadcast(int port) {
		synchronized (activeBroadcasts) {
			boolean found = false;
			for (Broadcast br : activeBroadcasts) {
				if (br.getPort() == port) {
					Log.logDebug("Kill broadcast process for port "+port, LogCategory.NETWORK);
					br.stop();
					found = true;
				}
			}
			return found;
		}
	}

	private void unregister() {
		synchronized (activeBroadcasts) {
			activeBroadcasts.remove(this);
		}
	}
	
	/**
	 * Registers a listener on the broker socket for the current port, sleeps in 1 second steps for
	 * up to 30 seconds or until stop, then removes the listener. Devices built here get neither a
	 * name nor a MAC, unlike the own-socket path.
	 */
	private synchronized void listenOnSharedSocket() {
		SocketBroker b = SocketBroker.open(getPort());
		if (b != null) {
			SocketBroker.BroadcastListener listener = new SocketBroker.BroadcastListener() {
				@Override
				public void onReceive(byte[] data, String replyAddress) {
					if (replyAddress != null) {
						try {
							// Drops replies from this host's own address.
							if (replyAddress.equals(NetworkScanner.getInstance().getLocalIpAddress())) return;
							InetAddress gatewayIp = InetAddress.getByName(replyAddress);
							gatewayIp.isReachable(1000);
							if (NetworkScanner.getInstance().getMacForIp(gatewayIp.getHostAddress()) == null) {
								NetworkScanner.getInstance().loadArpTable(); // Device is not in arp cache, reload
							}
							String resultText = new String(data).trim();
							DiscoveredDevice d = new DiscoveredDevice(replyAddress, resultText, data);
							notifyResponse(d);
						} catch (Exception e) {
							Log.logErrorWithCause("Error while processing broadcast result", LogCategory.NETWORK, e);
						}
					}
				}
			};
			b.addListener(listener);
			long startTime = new Date().getTime();
			long timeout = 30*1000;
			while (new Date().getTime()-startTime < timeout && listening) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) { 
				}
			}
			b.removeListener(listener);
			Log.logDebug("Stop listening to broadcast port "+getPort(),LogCategory.NETWORK);
		}
	}
	
	/**
	 * Sends the text "What's Up?" to the limited broadcast address on the given port.
	 */
	public void sendWhatsUp(int port) {
		broadcastText("What's Up?", "255.255.255.255", port);
	}

	public void broadcastText(String msg, String ip, int port) {
		// getBytes encodes with the platform default charset.
		byte[] bytes = msg.getBytes();
		broadcastBytes(bytes, ip, port, null);
	}
	
	/**
	 * Returns once the pool task is queued; replies reach the caller only through the callback.
	 * While another registered broadcast uses the same port, the caller polls every 200 ms, with
	 * no time limit.
	 */
	public void broadcastBytes(final byte[] data, final String ip, final int port, final String onInterface) {
		this.port = port;
		if (isRunning(port)) {
			Log.logDebug("Broadcasting for port " + port + " is already running", LogCategory.NETWORK);
			while (isRunning(port)) {
				try {
					Thread.sleep(200);
				} catch (Exception e1) {
					}
			}
			Log.logDebug("Start listening port "+port, LogCategory.NETWORK);
		}

		// Registration is skipped when SocketBroker holds the port, so isRunning and killBroadcast
		// do not see broadcasts that use a shared socket.
		if (!SocketBroker.isOpen(port)) {
			synchronized (activeBroadcasts) {
				listening = true;
				activeBroadcasts.add(this);
			}
		}
		final DiscoveredDevice[] result[] = new DiscoveredDevice[1][];
		try {
			CancellableTask broadcaster = new CancellableTask() {
				@Override
				public void execute() {
					broadcastAndListen(data, ip, port, onInterface, result);
					// Unregisters only after broadcastAndListen returns, including the early
					// returns after send errors, so waiting callers can then proceed.
					unregister();
				}
				@Override
				public void onFinish() {
					// The ARP table is reloaded after the task finishes, so MACs of replying
					// devices are cached.
					NetworkScanner.getInstance().loadArpTable();
				}
			};
			ThreadPool.executeWithPriority(broadcaster, "Broadcast Port "+port, 10);
		} catch (Exception e1) {
			Log.logErrorWithCause("Error while send Broadcast to port "+port, LogCategory.NETWORK, e1);
		}
	}


	public int getPort() {
		return port;
	}

	/**
	 * Checks the static registry, not this instance, so the answer covers any instance using the
	 * port.
	 */
	public boolean isRunning(int port) {
		synchronized (activeBroadcasts) {
			for (Broadcast b:activeBroadcasts) {
				if (b.getPort() == port) return true;
			}
			return false;
		}
	}


	/**
	 * Only clears the flag; the receive loop or the shared-socket wait notices within about one
	 * second.
	 */
	public void stop() {
		listening = false;
	}
	
	/**
	 * The flag is read on every loop iteration, so enabling it also affects a broadcast that is
	 * already listening.
	 */
	public void enableResend() {
		resendEnabled = true;
	}

}
