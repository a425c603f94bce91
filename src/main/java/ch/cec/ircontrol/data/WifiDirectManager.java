package ch.cec.ircontrol.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceInfo;
import android.net.wifi.p2p.nsd.WifiP2pDnsSdServiceRequest;
import android.os.Looper;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Wi-Fi Direct (Android Wi-Fi P2P) for the data transfer: a device on the import page announces
 * its transfer server as a DNS-SD service, devices on the export page discover these services,
 * connect to one of them and send the archive to the group owner.
 */
public class WifiDirectManager {

	public enum WifiState {STATE_CONNECTED, STATE_DISCONNECTED, STATE_SERVICE_AVAILABLE, STATE_ERROR};

	/**
	 * Told of state changes. STATE_CONNECTED carries the connected WifiP2pDevice,
	 * STATE_SERVICE_AVAILABLE the discovered WifiPeer; the other states carry null.
	 */
	public interface WifiStateListener {
		void onWifiStateChanged(WifiState state, Object data);
	}

	/**
	 * A device that offers the transfer service, with the port its transfer server listens on.
	 */
	public static class WifiPeer {
		private WifiP2pDevice device;
		private int port;

		public WifiPeer(WifiP2pDevice device, int port) {
			this.device = device;
			this.port = port;
		}

		public String getDeviceName() {
			return device.deviceName;
		}

		public String getDeviceAddress() {
			return device.deviceAddress;
		}

		public int getPort() {
			return port;
		}

		/**
		 * Peers are the same device when their addresses match; a service seen again is not a new
		 * peer.
		 */
		@Override
		public boolean equals(Object o) {
			if (o instanceof WifiPeer) {
				return getDeviceAddress().equals(((WifiPeer) o).getDeviceAddress());
			}
			return false;
		}

		@Override
		public int hashCode() {
			// This matches equals, so the same device counts once in sets and maps.
			return getDeviceAddress().hashCode();
		}
	}

	private static final String SERVICE_INSTANCE = "IRControl Transfer";
	private static final String SERVICE_TYPE = "_ircontrol._tcp";
	private static final String PORT_KEY = "port";

	private static WifiDirectManager instance;

	/**
	 * The list is copy-on-write, so a listener may add or remove listeners while fireState runs;
	 * the loop sees the list as it was.
	 */
	private CopyOnWriteArrayList<WifiStateListener> listeners = new CopyOnWriteArrayList<WifiStateListener>();
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WifiP2pDnsSdServiceInfo serviceInfo;
	private WifiP2pDnsSdServiceRequest serviceRequest;
	private BroadcastReceiver receiver;
	private InetAddress groupOwnerAddress;
	/**
	 * Stays -1 until connectToPeer is called.
	 */
	private int servicePort = -1;
	private boolean connected = false;

	private WifiDirectManager() {
	}

	/**
	 * Synchronized, so concurrent first calls create only one instance.
	 */
	public static synchronized WifiDirectManager getInstance() {
		if (instance == null) {
			instance = new WifiDirectManager();
		}
		return instance;
	}

	/**
	 * Opens the P2P channel and starts following the connection state. Devices without Wi-Fi
	 * Direct have no manager; every call then does nothing.
	 */
	public void initialize() {
		Context context = IRControlApplication.getInstance().getApplicationContext();
		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		if (manager == null) {
			Log.logWarning("Wifi Direct is not available on this device", LogCategory.NETWORK);
			return;
		}
		// With the main looper, the P2P callbacks are delivered on the UI thread.
		channel = manager.initialize(context, Looper.getMainLooper(), null);
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				WifiP2pInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
				WifiP2pGroup group = intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP);
				onConnectionChanged(info, group);
			}
		};
		// Only connection changes are followed here; discovery results arrive through the DNS-SD
		// listeners.
		context.registerReceiver(receiver, new IntentFilter(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION));
	}

	/**
	 * A formed group means connected: the group owner address is kept for sending, and the other
	 * device of the group is reported. A group that goes away is reported as disconnected.
	 */
	private void onConnectionChanged(WifiP2pInfo info, WifiP2pGroup group) {
		if (info != null && info.groupFormed) {
			groupOwnerAddress = info.groupOwnerAddress;
			connected = true;
			WifiP2pDevice peer = null;
			if (group != null) {
				if (group.isGroupOwner()) {
					// With several clients the last one in the list is reported; with none, peer
					// stays null.
					for (WifiP2pDevice client : group.getClientList()) {
						peer = client;
					}
				} else {
					peer = group.getOwner();
				}
			}
			Log.logDebug("Wifi Direct connected, group owner " + groupOwnerAddress, LogCategory.NETWORK);
			fireState(WifiState.STATE_CONNECTED, peer);
		} else if (connected) {
			groupOwnerAddress = null;
			connected = false;
			Log.logDebug("Wifi Direct disconnected", LogCategory.NETWORK);
			fireState(WifiState.STATE_DISCONNECTED, null);
		}
	}

	/**
	 * Reports every device that announces the transfer service, with the port from its TXT
	 * record.
	 */
	public void setServiceResponseListeners() {
		if (manager == null) {
			return;
		}
		// Only TXT records are used, since they carry the port; the service response listener is
		// null.
		manager.setDnsSdResponseListeners(channel, null, new WifiP2pManager.DnsSdTxtRecordListener() {
			@Override
			public void onDnsSdTxtRecordAvailable(String fullDomainName, Map<String, String> record, WifiP2pDevice device) {
				// Services of other types and records without a port are ignored.
				if (fullDomainName == null || !fullDomainName.contains(SERVICE_TYPE) || record.get(PORT_KEY) == null) {
					return;
				}
				Log.logDebug("Wifi Direct transfer service found on " + device.deviceName, LogCategory.NETWORK);
				fireState(WifiState.STATE_SERVICE_AVAILABLE, new WifiPeer(device, Integer.parseInt(record.get(PORT_KEY))));
			}
		});
	}

	/**
	 * Starts the discovery of transfer services; found services arrive through the listeners set
	 * in setServiceResponseListeners.
	 */
	public void requestServices() {
		if (manager == null) {
			return;
		}
		// The request is added once; later calls only start the discovery again.
		if (serviceRequest == null) {
			serviceRequest = WifiP2pDnsSdServiceRequest.newInstance();
			manager.addServiceRequest(channel, serviceRequest, new LogListener("add service request"));
		}
		manager.discoverServices(channel, new LogListener("discover services"));
	}

	public void addListener(WifiStateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(WifiStateListener listener) {
		listeners.remove(listener);
	}

	private void fireState(WifiState state, Object data) {
		for (WifiStateListener listener : listeners) {
			listener.onWifiStateChanged(state, data);
		}
	}

	/**
	 * Connects to the peer as a client (group owner intent 0), so the receiving device becomes
	 * the group owner and the archive is sent to the group owner address.
	 */
	public void connectToPeer(WifiPeer peer) {
		if (manager == null) {
			// Without Wi-Fi Direct this attempt fails at once with STATE_ERROR, unlike the other
			// calls, which do nothing.
			fireState(WifiState.STATE_ERROR, null);
			return;
		}
		// Kept before the connection is made; it stays set even when the connect fails.
		servicePort = peer.getPort();
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = peer.getDeviceAddress();
		// 0 is the lowest intent, asking the system to let the other device own the group.
		config.groupOwnerIntent = 0;
		// onSuccess means only that the request started; the connection itself is reported through
		// the broadcast as STATE_CONNECTED.
		manager.connect(channel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
				Log.logDebug("Wifi Direct connect to " + peer.getDeviceName() + " started", LogCategory.NETWORK);
			}

			@Override
			public void onFailure(int reason) {
				Log.logError("Wifi Direct connect to " + peer.getDeviceName() + " failed, reason " + reason, LogCategory.NETWORK);
				fireState(WifiState.STATE_ERROR, null);
			}
		});
	}

	/**
	 * Announces the transfer server, with its port in the TXT record.
	 */
	public void registerTransferService(WifiDirectTransfer server) {
		if (manager == null) {
			return;
		}
		// Removes a service announced before, so only one transfer service is announced at a time.
		unregisterTransferService();
		Map<String, String> record = new HashMap<String, String>();
		record.put(PORT_KEY, String.valueOf(server.getPort()));
		serviceInfo = WifiP2pDnsSdServiceInfo.newInstance(SERVICE_INSTANCE, SERVICE_TYPE, record);
		manager.addLocalService(channel, serviceInfo, new LogListener("register transfer service"));
	}

	public void unregisterTransferService() {
		if (manager == null || serviceInfo == null) {
			return;
		}
		manager.removeLocalService(channel, serviceInfo, new LogListener("unregister transfer service"));
		serviceInfo = null;
	}

	/**
	 * Ends the service, the discovery and the group, and closes the channel. initialize starts
	 * over.
	 */
	public void shutdown() {
		if (manager == null) {
			return;
		}
		unregisterTransferService();
		if (serviceRequest != null) {
			manager.clearServiceRequests(channel, new LogListener("clear service requests"));
			serviceRequest = null;
		}
		if (connected) {
			manager.removeGroup(channel, new LogListener("remove group"));
		}
		// This pairs with the registerReceiver call in initialize.
		IRControlApplication.getInstance().getApplicationContext().unregisterReceiver(receiver);
		receiver = null;
		// Channel.close exists from API 27 on; older systems release the channel with the process.
		if (android.os.Build.VERSION.SDK_INT >= 27) {
			channel.close();
		}
		channel = null;
		// With the manager null, every method returns early until initialize is called again.
		manager = null;
		groupOwnerAddress = null;
		connected = false;
	}

	public InetAddress getGroupOwnerAddress() {
		return groupOwnerAddress;
	}

	/**
	 * The transfer port of the peer last connected to.
	 */
	public int getServicePort() {
		return servicePort;
	}

	/**
	 * Logs the outcome of a P2P request.
	 */
	private static class LogListener implements WifiP2pManager.ActionListener {
		private String request;

		LogListener(String request) {
			this.request = request;
		}

		@Override
		public void onSuccess() {
			Log.logDebug("Wifi Direct " + request + " done", LogCategory.NETWORK);
		}

		@Override
		public void onFailure(int reason) {
			Log.logError("Wifi Direct " + request + " failed, reason " + reason, LogCategory.NETWORK);
		}
	}
}
