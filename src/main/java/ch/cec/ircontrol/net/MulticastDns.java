package ch.cec.ircontrol.net;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

public class MulticastDns {
	private MulticastSocket socket;
	private static MulticastDns instance;
	/**
	 * Latest service per host name; written only by the listener thread.
	 */
	private HashMap<String, DnsService> hosts = new HashMap<String, DnsService>();
	private final ArrayList<ResponseListener> listeners = new ArrayList<ResponseListener>();
	private boolean running = false;
	private int queryId = 0;
	
	private MulticastDns() {}
	
	/**
	 * When offline, the instance is returned without listening; a later query starts the listener
	 * once the host is online.
	 */
	public static synchronized MulticastDns getInstance() {
		if (instance == null) {
			try {
				instance = new MulticastDns();
				if (NetworkScanner.getInstance().isOnline()) {
					instance.running = true;
					instance.start();
					instance.query("_hap._tcp.local");
				}
			} catch (Exception e) {
				Log.logErrorWithCause("Error while creating MulticastDNS. Socket for port 5353 could not be created.", LogCategory.NETWORK, e);
			}
		}
		return instance;
	}
	
	/**
	 * Returns null for input shorter than the 12-byte header, for queries, and for responses
	 * without answers. Otherwise it fills one DnsService from the first name and from the answer
	 * and additional records.
	 */
	private DnsService parseResponse(byte[] data) {

		// Parse header 12 Bytes: 2 bytes ID, 2 bytes flags, then 2 bytes each for the counts of questions, answers, authority rr, additional rr
		if (data == null || data.length < 12) {
			return null;
		}
		byte header[] = new byte[2];
		System.arraycopy(data, 0, header, 0, header.length);
		DnsService result = new DnsService();
		
		header = new byte[2];
		System.arraycopy(data, 2, header, 0, header.length);
		int params1 = ((header[0] & 0xff)<<8) + (header[1]&0xff);
	
		header = new byte[2];
		System.arraycopy(data, 4, header, 0, header.length);
		int nofQuestions = ((header[0] & 0xff)<<8) + (header[1]&0xff);
	
		header = new byte[2];
		System.arraycopy(data, 6, header, 0, header.length);
		int nofAnswers = ((header[0] & 0xff)<<8) + (header[1]&0xff);
	
		header = new byte[2];
		System.arraycopy(data, 8, header, 0, header.length);
		int nofAuthorityRecords = ((header[0] & 0xff)<<8) + (header[1]&0xff);
	
		header = new byte[2];
		System.arraycopy(data, 10, header, 0, header.length);
		int nofAdditionalRecords = ((header[0] & 0xff)<<8) + (header[1]&0xff);
		
		// 32768 is the top bit of the flags word, the query/response bit, which is set only in
		// responses.
		if ((params1 & 32768) == 0) { // Is query, not an response, skip
			return null;
		}
		
		// Cursor
		int pos = 12;
		
		// Parse data section
		
		// At first it must match the query in the body part of the request
		String mainQueryString = "";
		int nLength = 0;
		// Reads length-prefixed labels up to a zero byte; for example, 4 "_hap" 4 "_tcp" 5 "local"
		// 0 gives "_hap._tcp.local". pos ends after the zero, so record 0 is then read starting at
		// its type field.
		while (pos < data.length && (nLength = (data[pos++]&0xff)) != 0 && nLength != (byte)0xC0) { // No length or next part is a pointer
			if (pos + nLength > data.length) {
				return null;
			}
			if (mainQueryString.length() > 0) mainQueryString += ".";
			byte hostQueryString[] = new byte[nLength];
			System.arraycopy(data, pos, hostQueryString, 0, hostQueryString.length);
			for (byte c : hostQueryString) {
				mainQueryString += (char)c;
			}
			pos += hostQueryString.length;
		}
		if (result != null) {
			if (mainQueryString != null && mainQueryString.length() > 0) {
				result.setDomain(mainQueryString);
			}
		}
	
		// The loop covers answer and additional records only, and stops when fewer than three
		// bytes remain.
		for (int i = 0; (i < nofAnswers + nofAdditionalRecords) && pos +2 < data.length; ++i) {
			String rAnswerString = "";
			if (i>0) { // Later records start with a name: pointer or labels
				// A compression pointer is two bytes, 0xC0 and an offset; both are consumed
				// without following the pointer.
				if ((data[pos++]&0xff) == 0xC0) { // Compression pointer
					byte offsetBytes[] = { data[pos++] };
				} else {
					// An inline name is read as raw bytes until a 0xC0 byte or a following zero;
					// the extra increment then skips that terminator.
					if ((data[pos-1]&0xff)>0) {
						byte c;
						while (pos < data.length && (c = data[pos++]) != (byte)-64) {
							rAnswerString += (char)c;
							if (pos >= data.length || data[pos] == 0) {
								break;
							}
						}
						pos++;
					}
				}
			}
			// After the name, a record has 10 fixed bytes: type, class, TTL and data length. A
			// record with fewer bytes left is skipped without moving pos.
			int flags;
			int type;
			int timeToLive;
			// Class
			if (pos+10 <= data.length) {
				// Type, class and length are read as two-byte big-endian values.
				type = ((data[pos++]&0xff)<<8)+(data[pos++]&0xff);;
				// These two bytes are the record class.
				flags = ((data[pos++]&0xff)<<8)+(data[pos++]&0xff);;
				timeToLive = (data[pos++]&0xff)<<24 + (data[pos++]&0xff)<<16 + (data[pos++]&0xff)<<8 + (data[pos++]&0xff);
				int nLengthData = ((data[pos++]&0xff)<<8)+(data[pos++]&0xff);;
				// Data that runs past the end is ignored, but pos still moves by its length, which
				// ends the loop at the next bound check.
				if (pos+nLengthData <= data.length) {
					// The types handled are DNS TXT 16, A 1, PTR 12 and SRV 33; other types are
					// skipped by their length.
					if (type == 16) { // TXT record has content value
						byte txtData[] = new byte[nLengthData];
						System.arraycopy(data, pos, txtData, 0, txtData.length);
						result.parseTxt(txtData);
					} else if (type == 1) { // IP record
						String hostIpString = "";
						for (int l=0; l<nLengthData && data.length>pos; ++l) {
							if (hostIpString.length()>0) {
								hostIpString+=".";
							}
							hostIpString+=Integer.toString(data[pos++]&(int)0xff);
						}
						result.setHost(hostIpString);
						continue; // Cursor already moved past the address
					} else if (type == 12 ) {
						if (nLengthData >= 2) {
							byte ptrBytes[] = new byte[nLengthData];
							System.arraycopy(data, pos, ptrBytes, 0, ptrBytes.length);
							// 0xC0 0x0C is a compression pointer to offset 12, the first name
							// after the header, so this PTR carries no new name.
							if (ptrBytes[0] == (byte)192 && ptrBytes[1] == (byte)12) {
								// No name information in this record, skip
							} else {
								result.parsePtr(ptrBytes);
							}
						}
					} else if (type == 33) {
						byte srvBytes[] = new byte[nLengthData];
						System.arraycopy(data, pos, srvBytes, 0, srvBytes.length);
						result.parseSrv(srvBytes);
					}
				}
				pos+=nLengthData;
			}
			
		}
		
		if (nofAnswers > 0) {
			// Without a host name from the records, the domain is used as the service name.
			if (StringUtils.isEmpty(result.getHostName()) && !StringUtils.isEmpty(result.getDomain())) {
				result.setServiceName(result.getDomain());
			}
			return result;
		}
		return null;
	}
	
	/**
	 * Runs on the pool and offers the service to gateways in registry order; the first one that
	 * accepts it ends the search.
	 */
	private void notifyTargets(final DnsService host) {
		ThreadPool.execute(new TaskBase() {
			@Override
			public void execute() {
				for (Gateway g : ControlRegistry.getInstance().getGateways()) {
					if (g instanceof MulticastHostTarget) {
						if (((MulticastHostTarget)g).accept(host)) {
							Log.logDebug("MulticastDNS Host "+host.getDisplayName()+" succsessfully adressed to "+g.getGatewayId(), LogCategory.NETWORK);
							break;
						}
					}
				}
			}
		},"MulticastDNS Target Notifier");
	}

	public static boolean isActive() {
		return instance != null;
	}
	
	/**
	 * Acquires the application's multicast lock and runs listen on its own thread; the socket is
	 * bound there, not here.
	 */
	private synchronized void start() {
		if (socket == null || !running) {
			running = true;
			IRControlApplication.getInstance().acquireMulticastLock();
			ThreadPool.createDedicatedThread("Multicast DNS on Port 5353").runTask(new Runnable() {
				@Override
				public void run() {
					try {
						listen();
					} catch (Exception e) {
						Log.logErrorWithCause("Error while starting MulticastDNS", LogCategory.NETWORK, e);
					}
				}
			});
		}
	}
	
	private void listen() {
		try {
			// The 1 second timeout lets the loop recheck running every second; TTL 255 is applied
			// to packets sent from this socket.
			socket = new MulticastSocket(5353);
			InetAddress group = InetAddress.getByName("224.0.0.251");
			socket.joinGroup(group);
			socket.setSoTimeout(1000);
			socket.setTimeToLive(255);
			while(running) {
				try {
					byte[] receive = new byte[15000];		
					DatagramPacket packet = new DatagramPacket(receive, receive.length);
					socket.receive(packet);
					byte rData[] = new byte[packet.getLength()];
					System.arraycopy(packet.getData(), 0, rData, 0, rData.length);
					
					try {
						DnsService discovered = parseResponse(rData);
						
						if (discovered != null) { // = mDns response
							// While the screen is off, responses are parsed but dropped before any
							// dispatch or caching.
							if (IRControlApplication.getInstance().isScreenOff()) continue; // Accept no MDNS responses in this case
							// The host becomes the packet's source address, which replaces any
							// address taken from an A record; ip receives lookupHostName of that
							// address.
							discovered.setHost(packet.getAddress().getHostAddress());
							discovered.setIp(NetworkScanner.getInstance().lookupHostName(discovered.getHost()));
							EventDispatcher.dispatch(new Event("MulticastDNS", "broadcastresult", discovered.getDisplayName(), discovered),true);
							notifyTargets(discovered);
							// Listeners run on the listener thread; an exception from one is
							// logged and the others are still called.
							for (ResponseListener l : listeners) {
								try {
									l.onResponse(discovered);
								} catch (Throwable e) {
									Log.logErrorWithCause("Error while calling Broadcast response Handler", LogCategory.NETWORK, e);
								}
							}
							// A later response with the same host name replaces the earlier one.
							hosts.put(discovered.getHostName(), discovered);
						}
					} catch (Exception e) {
						Log.logErrorWithCause("Error while resolving MulticastDNS Response", LogCategory.NETWORK, e);
					}

				} catch (SocketTimeoutException e) {
					// No response within timeout, reiterate only
				} catch (Exception e) {
					Log.logErrorWithCause("Error while receiving MulticastDNS Response", LogCategory.NETWORK, e);
				}
			}
		} catch (Exception e) {
			running = false;
			Log.logErrorWithCause("Error while calling MulticastDNS", LogCategory.NETWORK, e);
		}
		// Clearing instance in finally lets getInstance create a new client after the loop ends,
		// whether through stop or an error.
		try {
			if (socket != null) {
				socket.close();
			}
			socket = null;
		} finally {
			instance  = null;
		}
	}
	
	/**
	 * Called on the listener thread for every response that parses, unless the screen is off.
	 */
	public interface ResponseListener {
		public void onResponse(DnsService service);
	}
	
	public void addListener(ResponseListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	/**
	 * Does nothing offline; starts the listener if needed, then builds and sends the packet on a
	 * pool thread.
	 */
	public void query(final String name) {
		if (!NetworkScanner.getInstance().isOnline()) return;
		if (!running) start();
		Log.logDebug("MulticastDNS Query for service "+name, LogCategory.NETWORK);
		TaskBase queryTask = new TaskBase() {
			@Override
			public void execute() {
				ArrayList<Byte> data = new ArrayList<Byte>();
				
				// The 16-bit query ID is split into its high and low bytes.
				Byte hi = (byte)(queryId>>8);
				Byte lo = (byte)(queryId&(int)0xff);
		
				data.add(hi);
				data.add(lo);
				// Flags are 0 and the question count is 1; the answer, authority and additional
				// counts are 0.
				data.add((byte)0); data.add((byte)0);
				data.add((byte)0); data.add((byte)1);
				data.add((byte)0); data.add((byte)0);
				data.add((byte)0); data.add((byte)0);
				data.add((byte)0); data.add((byte)0);
		
				// Add length of first word
				int pos = data.size();
				// A placeholder length byte is written here and patched when a dot or the end of
				// the name is reached.
				data.add((byte)0);
				int len = 0;
				for (int i = 0; i < name.length(); ++i) {
					char b = name.charAt(i);
					if (b == '.') {
						data.set(pos,(byte)len);
						pos = data.size();
						data.add((byte)0);
						len = 0;
					} else {
						data.add((byte)b);
						++len;
					}
				}
				data.set(pos,(byte)len);
				data.add((byte)0);
			
				// QTYPE 12 asks for PTR records, and QCLASS 1 is IN.
				data.add((byte)0); data.add((byte)12);
				data.add((byte)0); data.add((byte)1);
		
				byte dataArray[] = new byte[data.size()];
		
				for (int i = 0; i < data.size(); ++i) {
					dataArray[i] = data.get(i);
				}
				
				try {
					// Waits until the listener thread has bound the socket, or until no listener
					// is running any more.
					while (socket == null && running) {
						Thread.sleep(200);
					}
					
					InetAddress mGroup = InetAddress.getByName("224.0.0.251");
					DatagramPacket mPacket = new DatagramPacket(dataArray, dataArray.length, mGroup, 5353);
					socket.send(mPacket);
				} catch (Exception e1) {
					Log.logErrorWithCause("Error while sending MDNS Query", LogCategory.NETWORK, e1);
				}
			}
		};
		ThreadPool.execute(queryTask,"Send MulticastDNS Query");
	}
	
	public void queryHap() {
		query("_hap._tcp.local");
	}
	
	/**
	 * Returns a snapshot array of the cached services.
	 */
	public DnsService[] getHosts() {
		return hosts.values().toArray(new DnsService[hosts.size()]);
	}
	
	/**
	 * Closing the socket makes the blocked receive fail, and clearing running ends the loop. The
	 * multicast lock is released even when no socket is open.
	 */
	public void stop() {
		if (socket != null) {
				try {
					running = false;
					socket.close();
					socket = null;
				} catch (Exception e) {}
		}
		IRControlApplication.getInstance().releaseMulticastLock();
	}
	
}
