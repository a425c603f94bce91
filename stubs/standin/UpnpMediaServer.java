/*
 * Runs a fixed music library as a UPnP media server over loopback: the SSDP thread returns the
 * description URL, the description points a client to the SCPD and control URL, and each Browse is
 * paged from a freshly built child list and logged in browsed, which getBrowsed copies under the
 * same lock.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a UPnP media server, for tests, on 127.0.0.1 only: a UDP port that answers an SSDP M-SEARCH with the
 * location of its description, and an HTTP server with the device description, the ContentDirectory SCPD and the
 * ContentDirectory Browse action (SOAP), which pages through a small music library with StartingIndex and
 * RequestedCount and returns DIDL-Lite. The library: root "0" holds the containers "1" (an album of two tracks)
 * and "2" (150 tracks).
 */
public class UpnpMediaServer {

	/** The smallest PNG: one transparent pixel, the album art. */
	private static final byte[] PNG = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0,
			0, 1, 8, 6, 0, 0, 0, 31, 21, -60, -119, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, 96, 0, 2, 0, 0, 5, 0, 1,
			122, 94, -85, 63, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	private final DatagramSocket ssdp;
	private final HttpServer http;
	private final List<String> browsed = new ArrayList<String>();

	public UpnpMediaServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", this::handle);
		http.start();
		// A real device listens for M-SEARCH on the SSDP multicast group at port 1900; this socket
		// is unicast on an ephemeral loopback port, so a search must be sent straight to
		// getSsdpPort.
		ssdp = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread answering = new Thread(this::answerSearches, "UPnP stand-in SSDP");
		answering.setDaemon(true);
		answering.start();
	}

	/** The UDP port that answers M-SEARCH requests. */
	public int getSsdpPort() {
		return ssdp.getLocalPort();
	}

	public String getBaseUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The object id and starting index of each Browse request, as "id@start". */
	public synchronized List<String> getBrowsed() {
		return new ArrayList<String>(browsed);
	}

	public void stop() {
		ssdp.close();
		http.stop(0);
	}

	private void answerSearches() {
		byte[] buffer = new byte[2048];
		while (!ssdp.isClosed()) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				ssdp.receive(packet);
				String request = new String(packet.getData(), 0, packet.getLength(), "US-ASCII");
				// A real device answers only when ST matches its own types, but here any discover
				// search gets a reply, always with ST upnp:rootdevice.
				if (request.startsWith("M-SEARCH") && request.contains("ssdp:discover")) {
					byte[] reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\nLOCATION: " + getBaseUrl()
							+ "/description.xml\r\nSERVER: Linux/5 UPnP/1.0 standin/1\r\nST: upnp:rootdevice\r\n"
							+ "USN: uuid:5d0a3f84-0000-0000-0000-000000000001::upnp:rootdevice\r\n\r\n").getBytes("US-ASCII");
					ssdp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
				}
			} catch (IOException e) {
				// closed
			}
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
		String xml;
		if (path.equals("/description.xml")) {
			xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major>"
					+ "<minor>0</minor></specVersion><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1"
					+ "</deviceType><friendlyName>Music Library</friendlyName><manufacturer>Stand-in</manufacturer>"
					+ "<modelName>Media Server</modelName><UDN>uuid:5d0a3f84-0000-0000-0000-000000000001</UDN><iconList>"
					+ "<icon><mimetype>image/jpeg</mimetype><width>48</width><height>48</height><depth>24</depth>"
					+ "<url>/icon48.jpg</url></icon><icon><mimetype>image/png</mimetype><width>120</width><height>120"
					+ "</height><depth>24</depth><url>icon120.png</url></icon></iconList><serviceList><service>"
					+ "<serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
					+ "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><SCPDURL>/cds.xml</SCPDURL>"
					+ "<controlURL>/cds/control</controlURL><eventSubURL>/cds/event</eventSubURL></service>"
					+ "</serviceList></device></root>";
		} else if (path.equals("/cds.xml")) {
			xml = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList><action>"
					+ "<name>Browse</name><argumentList>" + argument("ObjectID", "in") + argument("BrowseFlag", "in")
					+ argument("Filter", "in") + argument("StartingIndex", "in") + argument("RequestedCount", "in")
					+ argument("SortCriteria", "in") + argument("Result", "out") + argument("NumberReturned", "out")
					+ argument("TotalMatches", "out") + argument("UpdateID", "out") + "</argumentList></action>"
					+ "</actionList><serviceStateTable><stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_ObjectID</name>"
					+ "<dataType>string</dataType></stateVariable></serviceStateTable></scpd>";
		} else if (path.equals("/cds/control") && "POST".equals(exchange.getRequestMethod())
				&& String.valueOf(exchange.getRequestHeaders().getFirst("Soapaction")).contains("ContentDirectory:1#Browse")) {
			// BrowseFlag, Filter and SortCriteria are ignored, so BrowseMetadata also gets the
			// children, and an unknown id gives an empty result rather than a SOAP fault.
			xml = browse(value(body, "ObjectID"), Integer.parseInt(value(body, "StartingIndex")),
					Integer.parseInt(value(body, "RequestedCount")));
		} else if (path.startsWith("/art/")) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			exchange.sendResponseHeaders(200, PNG.length);
			exchange.getResponseBody().write(PNG);
			exchange.close();
			return;
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = xml.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		exchange.close();
	}

	private String browse(String id, int start, int count) {
		synchronized (this) {
			browsed.add(id + "@" + start);
		}
		List<String> children = new ArrayList<String>();
		if ("0".equals(id)) {
			children.add(container("1", "Kind of Blue", 2, getBaseUrl() + "/art/1.png"));
			children.add(container("2", "All Tracks", 150, null));
		} else if ("1".equals(id)) {
			children.add(item("1.1", "1", "So What", "Miles Davis"));
			children.add(item("1.2", "1", "Blue in Green", "Miles Davis"));
		} else if ("2".equals(id)) {
			for (int i = 1; i <= 150; i++) {
				children.add(item("2." + i, "2", "Track " + i, "Various"));
			}
		}
		StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" "
				+ "xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
		int returned = 0;
		// In ContentDirectory a RequestedCount of 0 asks for all entries, but here it returns
		// none.
		for (int i = start; i < children.size() && returned < count; i++, returned++) {
			didl.append(children.get(i));
		}
		didl.append("</DIDL-Lite>");
		return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" "
				+ "s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:BrowseResponse "
				+ "xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>" + escape(didl.toString())
				+ "</Result><NumberReturned>" + returned + "</NumberReturned><TotalMatches>" + children.size()
				+ "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>";
	}

	private static String container(String id, String title, int childCount, String art) {
		return "<container id=\"" + id + "\" parentID=\"0\" childCount=\"" + childCount + "\" restricted=\"1\">"
				+ "<dc:title>" + title + "</dc:title><upnp:class>object.container.album.musicAlbum</upnp:class>"
				+ (art == null ? "" : "<upnp:albumArtURI>" + art + "</upnp:albumArtURI>") + "</container>";
	}

	private String item(String id, String parent, String title, String artist) {
		return "<item id=\"" + id + "\" parentID=\"" + parent + "\" restricted=\"1\"><dc:title>" + title
				+ "</dc:title><upnp:artist>" + artist + "</upnp:artist><upnp:class>object.item.audioItem.musicTrack"
				+ "</upnp:class><upnp:albumArtURI>" + getBaseUrl() + "/art/" + parent + ".png</upnp:albumArtURI>"
				+ "<res duration=\"0:05:37\" protocolInfo=\"http-get:*:audio/flac:*\">" + getBaseUrl() + "/media/" + id
				+ ".flac</res></item>";
	}

	private static String argument(String name, String direction) {
		return "<argument><name>" + name + "</name><direction>" + direction + "</direction>"
				+ "<relatedStateVariable>A_ARG_TYPE_" + name + "</relatedStateVariable></argument>";
	}

	private static String value(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : "";
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
