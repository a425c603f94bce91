package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Logitech Harmony hub, for tests: a TCP server on 127.0.0.1 (ephemeral port) speaking the
 * XMPP-style exchange as the app's harmony package sends it, one request line per connection: the stream
 * header is answered with a stream header, the guest pair request with a CDATA token list holding a new
 * identity, the PLAIN auth with success when it carries that identity, the config request (from the
 * identity) with the hub's configuration as CDATA JSON (one device with one function), and holdAction
 * requests with an empty iq; these are recorded as "status action". announce() plays the hub's answer to the
 * app's discovery broadcast: it connects to the app's listener and sends its key:value list.
 */
public class HarmonyHub implements AutoCloseable {

	public static final String DEVICE_ID = "12345";
	public static final String POWER_ON = "{\"command\":\"PowerOn\",\"type\":\"IRCommand\",\"deviceId\":\"" + DEVICE_ID + "\"}";

	private final ServerSocket server;
	private final String identity = "IDENT-" + System.nanoTime();
	private final List<String> actions = new ArrayList<String>();
	private boolean authorized;
	private volatile boolean running = true;

	public HarmonyHub() throws IOException {
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		Thread thread = new Thread(this::serve, "Harmony hub");
		thread.setDaemon(true);
		thread.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public synchronized List<String> getActions() {
		return new ArrayList<String>(actions);
	}

	/** The hub's answer to a discovery broadcast, sent to the app's listener on the given port. */
	public void announce(int listenerPort, String friendlyName) throws IOException {
		try (Socket socket = new Socket("127.0.0.1", listenerPort)) {
			socket.getOutputStream().write(("friendlyName:" + friendlyName + ";ip:127.0.0.1;port:" + getPort()
					+ ";host_name:harmony-hub;email:owner@example.org").getBytes(StandardCharsets.UTF_8));
		}
	}

	private void serve() {
		while (running) {
			try (Socket socket = server.accept()) {
				socket.setSoTimeout(5000);
				String request = readLine(socket.getInputStream());
				String reply = answer(request);
				OutputStream out = socket.getOutputStream();
				out.write(reply.getBytes(StandardCharsets.UTF_8));
				out.flush();
				// the app closes the connection once it has the reply
				while (socket.getInputStream().read() != -1) {
				}
			} catch (IOException e) {
				// closed or timed out: next connection
			}
		}
	}

	private synchronized String answer(String request) {
		if (request.startsWith("<stream:stream")) {
			return "<stream:stream from=\"connect.logitech.com\" version=\"1.0\">";
		}
		if (request.contains("vnd.logitech.pair")) {
			return "<iq id=\"" + attribute(request, "id") + "\" to=\"guest\" type=\"get\"><oa xmlns=\"connect.logitech.com\" "
					+ "mime=\"vnd.logitech.connect/vnd.logitech.pair\" errorcode=\"200\" errorstring=\"OK\"><![CDATA[serverIdentity=hub-1:"
					+ "hubId=106:identity=" + identity + ":status=succeeded]]></oa></iq>";
		}
		if (request.startsWith("<auth ")) {
			Matcher m = Pattern.compile(">([^<]*)</auth>").matcher(request);
			String login = m.find() ? new String(java.util.Base64.getMimeDecoder().decode(m.group(1)), StandardCharsets.UTF_8) : "";
			authorized = login.equals("username:" + identity + "@x.com\npassword:" + identity);
			return authorized ? "<success xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"/>"
					: "<failure xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\"><not-authorized/></failure>";
		}
		if (!authorized || !identity.equals(attribute(request, "from"))) {
			return "<iq type=\"error\"/>";
		}
		if (request.contains("engine?config")) {
			return "<iq id=\"" + attribute(request, "id") + "\" type=\"get\"><oa xmlns=\"connect.logitech.com\" "
					+ "mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?config\" errorcode=\"200\"><![CDATA[{\"device\":[{\"id\":\""
					+ DEVICE_ID + "\",\"label\":\"TV\",\"controlGroup\":[{\"name\":\"Power\",\"function\":[{\"name\":\"PowerOn\",\"label\":"
					+ "\"Power On\",\"action\":\"" + POWER_ON.replace("\"", "\\\"") + "\"}]}]}],\"activity\":[]}]]></oa></iq>";
		}
		Matcher m = Pattern.compile("action=(.*):status=(\\w+)</oa>").matcher(request);
		if (request.contains("engine?holdAction") && m.find()) {
			actions.add(m.group(2) + " " + m.group(1).replace("::", ":"));
			return "<iq/>";
		}
		return "<iq type=\"error\"/>";
	}

	private static String attribute(String xml, String name) {
		Matcher m = Pattern.compile(" " + name + "=\"([^\"]*)\"").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	/** One request: a line, but the auth element takes the line breaks of its base64 text along. */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		while ((c = in.read()) != -1) {
			if (c == '\n' && (line.indexOf("<auth ") != 0 || line.indexOf("</auth>") >= 0)) {
				break;
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
	}
}
