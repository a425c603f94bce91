package ch.cec.ircontrol.util;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * SocketBroker is acting as a central point to receive incoming network messages.
 * The difference to a normal DatagramSocket is,
 * <br/>
 * It reads the messages from the socket in the background and then presents it to be registered listeners.
 * <br/>
 * Furthermore it provides the feature, that a listener may 'subscribe' to messages coming only from a
 * statically defined address.
 */

public class SocketBroker {

	/**
	 * One broker per port, kept separately for multicast and unicast sockets.
	 */
	private static HashMap<Integer, SocketBroker> multicastBrokers = new HashMap<Integer, SocketBroker>();
  private static HashMap<Integer, SocketBroker> unicastBrokers = new HashMap<Integer, SocketBroker>();

  /**
   * Gives back the existing broker for this port if there is one; returns null if the socket
   * cannot be bound.
   */
  public static synchronized SocketBroker open(Integer port) {
    SocketBroker socketBroker = unicastBrokers.get(port);
    if (socketBroker == null) {
      try {
        DatagramSocket socket = new DatagramSocket(port.intValue());
        socketBroker = new SocketBroker(socket, port, false);
        // The receive thread starts before the broker is registered; both steps happen while
        // holding the class lock.
        socketBroker.startListening();
        unicastBrokers.put(port, socketBroker);
        Log.logInfo("SocketBroker for port " + port + " started succsessfully", LogCategory.NETWORK);
      } catch (SocketException e) {
        Log.logError("Error while creating SocketBroker. Socket for port " + port + " could not be created." + e.getLocalizedMessage(), LogCategory.NETWORK);
      }
    }
    return socketBroker;
  }

  public static synchronized void closeAll(){
    //we must close from a copy of the array, because close() removes from the map !
    SocketBroker[] sockets = unicastBrokers.values().toArray(new SocketBroker[unicastBrokers.size()]);
    for(SocketBroker socket : sockets){
      socket.close();
    }
    unicastBrokers.clear();
    // The array is sized from the unicast map, which is now empty; toArray still grows it to fit
    // all multicast brokers.
    sockets = multicastBrokers.values().toArray(new SocketBroker[unicastBrokers.size()]);
    for(SocketBroker socket : sockets){
      socket.close();
    }
    multicastBrokers.clear();
  }

  /**
   * Joins a fixed multicast group, uses TTL 255 and shares the map lock with open.
   */
  public static synchronized SocketBroker openMulticast(Integer port) {
		SocketBroker socketBroker = multicastBrokers.get(port);

		if (socketBroker == null) {
			try {
				MulticastSocket socket = new MulticastSocket(port);
				socket.joinGroup(InetAddress.getByName("239.255.250.250"));
        // This timeout is replaced with 1000 ms inside receiveLoop.
        socket.setSoTimeout(5000);
				socket.setTimeToLive(255);
				socketBroker = new SocketBroker(socket, port, true);
				socketBroker.startListening();
				multicastBrokers.put(port, socketBroker);
        Log.logInfo("Multicast SocketBroker for port " + port + " started succsessfully", LogCategory.NETWORK);
			} catch (Exception e) {
        Log.logError("Error while creating SocketBroker. Socket for port " + port + " could not be created." + e.getLocalizedMessage(), LogCategory.NETWORK);
      }
		}
		return socketBroker;
	}

  /**
   * Checks only the unicast brokers.
   */
  public static boolean isOpen(Integer port){
    return unicastBrokers.get(port) != null;
  }

  public interface BroadcastListener {

		public void onReceive(byte[] bytes, String senderIp);

	}

	private Integer port;
	private final ArrayList<Subscription> listeners = new ArrayList<Subscription>();
	private DatagramSocket socket;
	private boolean running = true;
	private boolean multicast = false;

	private SocketBroker(DatagramSocket socket, Integer port, boolean multicast) {
		this.socket = socket;
		this.port = port;
		this.multicast = multicast;
	}

	private void startListening() {
		ThreadPool.createDedicatedThread("Port " + port + " Socket Broker").runTask(new Runnable() {

			@Override
			public void run() {
				receiveLoop();
			}
		});
	}

	private void receiveLoop() {
		while (running) {
			try {
				// The buffer is allocated again for every packet; datagrams longer than 15000
				// bytes are cut off.
				byte[] data = new byte[15000];
				DatagramPacket packet = new DatagramPacket(data, data.length);
				// The 1 s timeout makes receive return regularly, so the loop can see
				// running=false after close.
				socket.setSoTimeout(1000);
				socket.receive(packet);
        //clean up the data structure for message deliveries
        byte[] trimmed = new byte[packet.getLength()];
        // Listeners get exactly the received length, not the whole buffer.
        System.arraycopy(packet.getData(),0,trimmed,0,trimmed.length);
        Log.logDebug("SocketBroker got " + trimmed.length + " Bytes from port " + port + " Sender IP=" + packet.getAddress().getHostAddress(), LogCategory.NETWORK);
        //copy the list to avoid concurrent access
        Subscription[] copiedListeners = null;
				synchronized (listeners) {
					// Listeners run on a snapshot, so they can add or remove listeners without a
					// ConcurrentModificationException.
					copiedListeners = listeners.toArray(new Subscription[listeners.size()]);
				}
				for (Subscription  subscription : copiedListeners) {
          try {
            subscription.deliver(trimmed, packet.getAddress().getHostAddress());
          } catch (Throwable e){
            Log.logErrorWithCause("Error while calling Broadcast response Handler", LogCategory.NETWORK, e);
          }
				}
			} catch (IOException e) {
				// just restart, check state of 'running', and ignore the error
			}
		}
	}

	private class Subscription {

		private BroadcastListener listener;
		private String senderIpFilter = null;

		public Subscription(BroadcastListener listener, String senderIpFilter) {
			this.listener = listener;
			this.senderIpFilter = senderIpFilter;
		}

		/**
		 *  Callback to send a message to the listener
		 * @param data the received data
		 * @param senderIp the sender IP
		 */
		public void deliver(byte[] data, String senderIp){
			// A null filter accepts every sender; otherwise the sender's IP string must match
			// exactly.
			if(senderIpFilter == null || senderIpFilter.equals(senderIp)){
				listener.onReceive(data, senderIp);
			}
		}
	}

	/**
	 * Stops the thread and closes the socket
	 */
	private void close() {
    (multicast ? multicastBrokers : unicastBrokers).remove(port);
		// Closing the socket unblocks receive; running is cleared afterwards, and the loop then
		// ends on its next check.
		socket.close();
		listeners.clear();
		running = false;

    Log.logInfo("SocketBroker for port " + port + " stopped", LogCategory.NETWORK);
	}

	public void addListener(SocketBroker.BroadcastListener listener) {
		addFilteredListener(listener, null);
	}

	/**
	 * Adds an new listener that receives messages from a specific sender IP address
	 */
	public void addFilteredListener(BroadcastListener listener, String senderIpFilter) {
		synchronized (listeners) {
			listeners.add(new Subscription(listener, senderIpFilter));
		}
	}

  public DatagramSocket getSocket() {
		return socket;
	}

  /**
   * Removes only the first subscription registered for this listener, compared by identity.
   */
  public void removeListener(BroadcastListener listener) {
    synchronized (listeners) {
      for(Subscription subscription : listeners){
        if(subscription.listener == listener){
          listeners.remove(subscription);
          break;
        }
      }
    }
  }

  /**
   * The instance lock does not guard the listener list, so a listener added at the same moment
   * could be dropped.
   */
  public synchronized void closeIfIdle(){
    // Read without the listeners lock.
    if(listeners.size() == 0){
      close();
    }
  }

}
