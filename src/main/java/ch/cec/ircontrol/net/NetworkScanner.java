package ch.cec.ircontrol.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyProvider;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Knows the local network: whether it is there, the own address, and which MAC address has
 * which IP (from the ARP table and from discovery). Gateways are found again by their MAC
 * address when their IP changed.
 */
public class NetworkScanner implements PropertyProvider {
	/**
	 * Created lazily under the class lock in getInstance; all callers share this one table.
	 */
	private static NetworkScanner instance;
	/**
	 * MAC address (lower case) to IP address.
	 */
	private HashMap<String, String> macs = new HashMap<String, String>();
	/**
	 * IP address to network name, filled by lookupHostName.
	 */
	private HashMap<String, String> hostNames = new HashMap<String, String>();
	/**
	 * Read and written only inside synchronized blocks, so the check-and-set in rescanNetwork
	 * admits one scan at a time.
	 */
	private boolean scanning = false;

	private NetworkScanner() {}

	public static synchronized NetworkScanner getInstance() {
		if (instance == null) {
			instance = new NetworkScanner();
		}
		return instance;
	}

	/**
	 * True when a local network (Wi-Fi or Ethernet) is connected; the gateways live there.
	 */
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) IRControlApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Only Wi-Fi and Ethernet count. A connected mobile network gives false.
		return info != null && info.isConnected()
				&& (info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET);
	}

	/**
	 * Called by the Wi-Fi receiver. A new network has other addresses, so the tables are cleared.
	 */
	public void onConnectionChanged(boolean connected) {
		Log.logInfo("Network " + (connected ? "connected" : "disconnected"), LogCategory.NETWORK);
		// Cleared before the event fires, so listeners reacting to "online" no longer see
		// addresses of the old network.
		clearCache();
		EventDispatcher.fire(new Event("Network", "online", Boolean.toString(connected)));
	}

	/**
	 * Reads the kernel's ARP table (/proc/net/arp) into the MAC table; incomplete entries
	 * (MAC 00:00:00:00:00:00) are skipped.
	 */
	public void loadArpTable() {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new FileReader("/proc/net/arp"));
			String line = reader.readLine(); // header
			while ((line = reader.readLine()) != null) {
				// Columns of /proc/net/arp: IP address first, hardware (MAC) address fourth.
				String[] parts = line.trim().split("\\s+");
				// Entries are only added or overwritten here, never removed; a MAC seen again
				// takes its newest IP until clearCache.
				if (parts.length >= 4 && parts[3].matches("..:..:..:..:..:..") && !"00:00:00:00:00:00".equals(parts[3])) {
					putMacAddress(parts[3], parts[0]);
				}
			}
		} catch (Exception e) {
			// A missing or unreadable file leaves the table as it was and is logged at debug level
			// only.
			Log.logDebug("ARP table could not be read: " + e.getMessage(), LogCategory.NETWORK);
		} finally {
			try {
				if (reader != null) reader.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Reads the ARP table again, for a host that answered just now.
	 */
	public void refreshArpEntry(String ip) {
		// The ip argument is not used; the whole table is read again.
		loadArpTable();
	}

	/**
	 * Asks the host itself (a ping puts it into the ARP table), then reads its MAC.
	 */
	public String resolveMacForIp(String ip) {
		// The ping result is not checked; what the ARP table holds afterwards decides the answer.
		pingHost(ip);
		loadArpTable();
		return getMacForIp(ip);
	}

	/**
	 * The known MAC of the IP, or null.
	 */
	public synchronized String getMacForIp(String ip) {
		if (ip == null) {
			return null;
		}
		// Linear search. If several MACs share the IP, which one is returned depends on the
		// HashMap iteration order.
		for (String mac : macs.keySet()) {
			if (ip.equals(macs.get(mac))) {
				return mac;
			}
		}
		return null;
	}

	/**
	 * The known IP of the MAC, or null.
	 */
	public synchronized String findIpForMac(String mac) {
		if (mac == null) {
			return null;
		}
		// Lower-cased to match the keys putMacAddress stores, whatever case the caller uses.
		return macs.get(mac.toLowerCase());
	}

	/**
	 * As findIpForMac, reading the ARP table first when reload is set.
	 */
	public String getIpForMac(String mac, boolean reload) {
		if (reload) {
			loadArpTable();
		}
		return findIpForMac(mac);
	}

	/**
	 * Records the IP of a MAC that a discovery reply told.
	 */
	public synchronized void putMacAddress(String mac, String ip) {
		// Null or empty input is ignored, so the table never holds an empty MAC or IP.
		if (StringUtils.isEmpty(mac) || StringUtils.isEmpty(ip)) {
			return;
		}
		macs.put(mac.toLowerCase(), ip);
	}

	public synchronized String[] getKnownMacs() {
		return macs.keySet().toArray(new String[macs.size()]);
	}

	/**
	 * Forgets the known MAC addresses and network names.
	 */
	public synchronized void clearCache() {
		macs.clear();
		hostNames.clear();
	}

	/**
	 * Looks the network name of the IP up (reverse DNS) and keeps it for getHostName. Null when
	 * the IP has no name.
	 */
	public String lookupHostName(String ip) {
		if (ip == null) {
			return null;
		}
		String name = null;
		try {
			// Can wait on a reverse DNS query, so the caller's thread blocks until it ends.
			name = InetAddress.getByName(ip).getCanonicalHostName();
			// Without a name the address itself comes back
			if (ip.equals(name)) {
				name = null;
			}
		} catch (Exception e) {
			Log.logDebug("No network name for " + ip, LogCategory.NETWORK);
		}
		// Failed lookups are not stored, so an earlier name for the IP stays.
		if (name != null) {
			// Only the map write is locked. The slow lookup above runs unlocked, so other callers
			// are not held up.
			synchronized (this) {
				hostNames.put(ip, name);
			}
		}
		return name;
	}

	/**
	 * The network name lookupHostName found for the IP, without a lookup; null if none.
	 */
	public synchronized String getHostName(String ip) {
		return hostNames.get(ip);
	}

	public boolean pingHost(String ip) {
		if (StringUtils.isEmpty(ip)) {
			return false;
		}
		try {
			// Waits at most 1000 ms. Any exception counts as unreachable.
			return InetAddress.getByName(ip).isReachable(1000);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The own IPv4 address on the local network, or null.
	 */
	public String getLocalIpAddress() {
		try {
			// Returns the first IPv4 address of the first up, non-loopback interface in
			// enumeration order. With several such interfaces, that order decides.
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!ni.isUp() || ni.isLoopback()) continue;
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error while reading the local IP address", LogCategory.NETWORK, e);
		}
		return null;
	}

	/**
	 * The bytes of the own IPv4 address; empty when there is none.
	 */
	public byte[] getIpBytes() {
		String ip = getLocalIpAddress();
		try {
			if (ip != null) {
				return InetAddress.getByName(ip).getAddress();
			}
		} catch (Exception e) {
			Log.logErrorWithCause("Error while reading the local IP address", LogCategory.NETWORK, e);
		}
		// Empty, never null, so callers check the length.
		return new byte[0];
	}

	/**
	 * The MAC address of the interface that holds the own IP address, or null.
	 */
	public String getWlanMacAddress() {
		try {
			String ip = getLocalIpAddress();
			if (ip == null) {
				return null;
			}
			// If no interface holds the address, the exception path below logs and returns null.
			byte[] mac = NetworkInterface.getByInetAddress(InetAddress.getByName(ip)).getHardwareAddress();
			if (mac == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (byte b : mac) {
				if (sb.length() > 0) sb.append(":");
				// Lower-case hex joined by colons, for example "aa:bb:cc:dd:ee:ff", the same form
				// as the MAC table keys.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while reading the MAC address", LogCategory.NETWORK, e);
		}
		return null;
	}

	/**
	 * The name of the connected Wi-Fi, without the quotes Android puts around it; null without
	 * Wi-Fi.
	 */
	public String getWifiSsid() {
		WifiManager wm = IRControlApplication.getInstance().getWifiManager();
		if (wm == null) {
			return null;
		}
		WifiInfo info = wm.getConnectionInfo();
		if (info == null || info.getSSID() == null) {
			return null;
		}
		String ssid = info.getSSID();
		// The length check keeps a lone quote, which both starts and ends with a quote, from
		// reaching substring(1, 0).
		if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	/**
	 * Finds the devices whose IP is not known yet: every address of the own /24 network is pinged,
	 * so that the answering devices enter the ARP table, which is then read. One scan at a time.
	 */
	public void rescanNetwork() {
		// A second caller returns at once rather than waiting for the running scan.
		synchronized (this) {
			if (scanning) {
				return;
			}
			scanning = true;
		}
		try {
			String ip = getLocalIpAddress();
			// This return still passes through finally, so the scanning flag is reset.
			if (ip == null || !isOnline()) {
				return;
			}
			Log.logInfo("Start network scan", LogCategory.NETWORK);
			String prefix = ip.substring(0, ip.lastIndexOf('.') + 1);
			// 32 pings run at once, each up to 1 s, so 253 hosts take about 8 rounds, roughly 8 s.
			ExecutorService executor = Executors.newFixedThreadPool(32);
			for (int i = 1; i < 255; i++) {
				final String address = prefix + i;
				if (address.equals(ip)) continue;
				executor.execute(new Runnable() {
					@Override
					public void run() {
						pingHost(address);
					}
				});
			}
			executor.shutdown();
			// The ARP table is read after this wait even if 60 s pass before every ping ends.
			executor.awaitTermination(60, TimeUnit.SECONDS);
			loadArpTable();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while scanning the network", LogCategory.NETWORK, e);
		} finally {
			markScanFinished();
		}
	}

	public void markScanFinished() {
		synchronized (this) {
			scanning = false;
		}
		Log.logInfo("Network scan finished", LogCategory.NETWORK);
	}

	/**
	 * Encodes what may not stand in a URL (spaces, non-ASCII, quotes...) in a relative URL with its
	 * query, e.g. "/Artwork?album=Abbey Road" gives "/Artwork?album=Abbey%20Road"; the URL's own
	 * characters ("/", "?", "&", "=") and escapes already made ("%26") are kept.
	 */
	public String urlEncode(String path) {
		StringBuilder sb = new StringBuilder();
		try {
			for (byte b : path.getBytes("UTF-8")) {
				// Bytes are signed, so every non-ASCII UTF-8 byte is negative and escaped; "é"
				// gives "%C3%A9". "%" (37) passes through, which keeps existing escapes.
				if (b > 32 && b < 127 && "\"<>\\^`{|}".indexOf(b) < 0) sb.append((char) b);
				else sb.append(String.format("%%%02X", b & 0xff));
			}
		} catch (Exception e) {
			// On an exception the input comes back unencoded; a null path returns null.
			return path;
		}
		return sb.toString();
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		// "online" lists true and false, the values onConnectionChanged fires. "broadcastresult"
		// has no fixed values.
		ArrayList<PropertyDescriptor> list = new ArrayList<PropertyDescriptor>();

		PropertyDescriptor pd = new PropertyDescriptor(
				PropertyDescriptor.SenderType.System,
				"Network",
				"Network",
				PropertyDescriptor.ValueType.String,
				"online");
		pd.addValue("true");
		pd.addValue("false");
		list.add(pd);

		pd = new PropertyDescriptor(
				PropertyDescriptor.SenderType.System,
				"Network",
				"Network",
				PropertyDescriptor.ValueType.String,
				"broadcastresult");
		list.add(pd);

		return list.toArray(new PropertyDescriptor[list.size()]);
	}
}
