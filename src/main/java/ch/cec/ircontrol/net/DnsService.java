package ch.cec.ircontrol.net;

import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One MulticastDNS response: the name asked for, the service it names (PTR), its SRV records
 * (target and port), its TXT attributes and the address of the host that answered.
 */
public class DnsService {
	/**
	 * The name asked for. parsePtr appends it to the instance name only when it is set and the PTR
	 * name ends in a compression pointer.
	 */
	private String domain;
	private String serviceName;
	/**
	 * Starts empty, not null, so getHostName gives "" until a PTR record with a non-empty first
	 * label is parsed.
	 */
	private String hostName = "";
	private String host;
	private String ip;
	private int port;
	private LinkedHashMap<String, String> attributes = new LinkedHashMap<String, String>();
	/**
	 * One entry per parseSrv call, in arrival order; the port field keeps only the last one.
	 */
	private ArrayList<SrvRecord> srvRecords = new ArrayList<SrvRecord>();

	/**
	 * A service record: the host that offers the service and its port.
	 */
	public static class SrvRecord {
		private String target;
		private int port;

		public SrvRecord(String target, int port) {
			this.target = target;
			this.port = port;
		}

		public String getTarget() {
			return target;
		}

		public int getPort() {
			return port;
		}
	}

	/**
	 * Reads length-prefixed labels from pos, up to a zero length or a compression pointer
	 * (0xC0), which points into the rest of the packet; the caller learns which one ended the
	 * name from the byte at the returned position.
	 */
	private static int readLabels(byte[] data, int pos, StringBuilder name) {
		while (pos < data.length) {
			int len = data[pos] & 0xff;
			// A label that would run past the array is dropped whole, never cut. Example: bytes 3
			// 'a' 'b' 'c' 0 give "abc" and return 4, where data[4] is 0.
			if (len == 0 || (len & 0xC0) == 0xC0 || pos + 1 + len > data.length) {
				break;
			}
			if (name.length() > 0) name.append(".");
			for (int i = 0; i < len; i++) {
				// Each byte becomes one char, so a multi-byte UTF-8 label comes out as several
				// Latin-1 characters.
				name.append((char) (data[pos + 1 + i] & 0xff));
			}
			pos += 1 + len;
		}
		return pos;
	}

	/**
	 * The TXT record: length-prefixed "key=value" strings; a string without "=" is an attribute
	 * with an empty value.
	 */
	public void parseTxt(byte[] data) {
		int pos = 0;
		while (pos < data.length) {
			int len = data[pos++] & 0xff;
			// A zero-length string or one running past the end stops the parse, so no later entry
			// is read.
			if (len == 0 || pos + len > data.length) {
				break;
			}
			// Decoded with the platform default charset.
			String entry = new String(data, pos, len);
			pos += len;
			int index = entry.indexOf('=');
			// A string that starts with "=" (index 0) fits neither branch and is dropped. A
			// repeated key overwrites the earlier value but keeps its first position.
			if (index > 0) {
				attributes.put(entry.substring(0, index), entry.substring(index + 1));
			} else if (index < 0) {
				attributes.put(entry, "");
			}
		}
	}

	/**
	 * The PTR record names the service instance, for example "myStrom-Switch-1A2B" followed by
	 * a pointer back to the service type asked for ("_hap._tcp.local").
	 */
	public void parsePtr(byte[] data) {
		StringBuilder name = new StringBuilder();
		int pos = readLabels(data, 0, name);
		if (name.length() == 0) {
			return;
		}
		hostName = name.toString();
		// A pointer stands for the rest of the name, which is the name asked for
		if (pos < data.length && (data[pos] & 0xC0) == 0xC0 && !StringUtils.isEmpty(domain)) {
			serviceName = hostName + "." + domain;
		} else {
			serviceName = hostName;
		}
	}

	/**
	 * The SRV record: 2 bytes priority, 2 bytes weight, 2 bytes port, then the target host name.
	 */
	public void parseSrv(byte[] data) {
		if (data.length < 6) {
			return;
		}
		// Big-endian port in bytes 4 and 5; for example 0x1F 0x90 gives 31 * 256 + 144 = 8080.
		int srvPort = ((data[4] & 0xff) << 8) + (data[5] & 0xff);
		StringBuilder target = new StringBuilder();
		// Only the labels before a zero length or pointer become the target; the end position is
		// not needed.
		readLabels(data, 6, target);
		srvRecords.add(new SrvRecord(target.toString(), srvPort));
		port = srvPort;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * The service instance name of the PTR record; empty when the response had none.
	 */
	public String getHostName() {
		return hostName;
	}

	/**
	 * The full service name, or the name asked for when the response named no service.
	 */
	public String getDisplayName() {
		// An empty service name falls back to the domain too, not only null.
		if (!StringUtils.isEmpty(serviceName)) {
			return serviceName;
		}
		return domain;
	}

	/**
	 * The IP address of the host that answered.
	 */
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * The network name of the answering host, as MulticastDns looked it up.
	 */
	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	/**
	 * The port of the last SRV record, 0 without one.
	 */
	public int getPort() {
		return port;
	}

	public String getAttribute(String name) {
		return attributes.get(name);
	}

	public String[] getAttributeNames() {
		return attributes.keySet().toArray(new String[attributes.size()]);
	}

	public SrvRecord[] getSrvRecords() {
		return srvRecords.toArray(new SrvRecord[srvRecords.size()]);
	}
}
