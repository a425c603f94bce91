package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an Apple TV, for tests: an HTTP server on 127.0.0.1 that answers the remote-control requests the
 * app's ch.cec.ircontrol.apple package sends (server-info, login with the paired GUID, the ctrl-int playback
 * commands, playstatusupdate, controlpromptentry, nowplayingartwork, logout) with DMAP tags (4-character tag,
 * 4-byte big-endian length, value). It keeps a play state and a track that the commands change, and the texts of
 * the prompts it was sent. pair() plays the Apple TV's part in pairing: it calls the app's pairing server with the
 * code made from the pairing key and the PIN.
 */
public class AppleTv {

	private static final String[] TITLES = { "Blue in Green", "So What" };

	/** The smallest PNG: one transparent pixel. */
	private static final byte[] PNG = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0,
			0, 1, 8, 6, 0, 0, 0, 31, 21, -60, -119, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, 96, 0, 2, 0, 0, 5, 0, 1,
			122, 94, -85, 63, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	private final HttpServer server;
	private final String pairedGuid;
	private int session;
	private boolean playing = true;
	private int track;
	private final List<String> prompts = new ArrayList<String>();

	public AppleTv(String pairedGuid) throws IOException {
		this.pairedGuid = pairedGuid;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized boolean isPlaying() {
		return playing;
	}

	public synchronized String getTitle() {
		return TITLES[track];
	}

	public synchronized List<String> getPrompts() {
		return new ArrayList<String>(prompts);
	}

	/**
	 * The Apple TV's pairing call: GET /pair on the app's pairing server with the MD5 of the pairing key followed by
	 * the PIN's characters as UTF-16LE, in upper-case hex. Returns the HTTP status and the body.
	 */
	public static Object[] pair(int port, String pairingKey, String pin) throws Exception {
		ByteArrayOutputStream code = new ByteArrayOutputStream();
		code.write(pairingKey.getBytes("US-ASCII"));
		code.write(pin.getBytes("UTF-16LE"));
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(code.toByteArray())) {
			hex.append(String.format("%02X", b));
		}
		URL url = new URL("http://127.0.0.1:" + port + "/pair?pairingcode=" + hex + "&servicename=0000000000000001");
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		int status = connection.getResponseCode();
		byte[] body = status == 200 ? readAll(connection.getInputStream()) : new byte[0];
		connection.disconnect();
		return new Object[] { status, body };
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		byte[] body = readAll(exchange.getRequestBody());
		if (path.equals("/server-info")) {
			reply(exchange, 200, tag("msrv", join(tag("mstt", int4(200)), tag("minm", "Living Room".getBytes("UTF-8")))));
		} else if (path.equals("/login")) {
			if (("0x" + pairedGuid).equals(param(query, "pairing-guid"))) {
				session = 4711;
				reply(exchange, 200, tag("mlog", join(tag("mstt", int4(200)), tag("mlid", int4(session)))));
			} else {
				reply(exchange, 503, new byte[0]);
			}
		} else if (session == 0 || !Integer.toString(session).equals(param(query, "session-id"))) {
			reply(exchange, 403, new byte[0]);
		} else if (path.equals("/logout")) {
			session = 0;
			reply(exchange, 204, null);
		} else if (path.equals("/ctrl-int/1/playstatusupdate")) {
			byte[] fields = join(tag("mstt", int4(200)), tag("caps", new byte[] { (byte) (playing ? 4 : 3) }),
					tag("cann", TITLES[track].getBytes("UTF-8")), tag("cana", "Miles Davis".getBytes("UTF-8")),
					tag("canl", "Kind of Blue".getBytes("UTF-8")), tag("cast", int4(337000)), tag("cant", int4(300000)));
			reply(exchange, 200, tag("cmst", fields));
		} else if (path.equals("/ctrl-int/1/nowplayingartwork")) {
			reply(exchange, 200, PNG);
		} else if (path.equals("/ctrl-int/1/controlpromptentry")) {
			prompts.add(promptText(body));
			reply(exchange, 204, null);
		} else if (path.startsWith("/ctrl-int/1/")) {
			String verb = path.substring("/ctrl-int/1/".length());
			if (verb.equals("play") || verb.equals("playresume")) {
				playing = true;
			} else if (verb.equals("pause")) {
				playing = false;
			} else if (verb.equals("nextitem") || verb.equals("previtem")) {
				// previtem also moves forward, unlike an Apple TV, which goes back; with two
				// titles both reach the same track.
				track = (track + 1) % TITLES.length;
			} else if (!verb.equals("beginff") && !verb.equals("beginrew")) {
				reply(exchange, 404, new byte[0]);
				return;
			}
			reply(exchange, 204, null);
		} else {
			reply(exchange, 404, new byte[0]);
		}
	}

	/** The text of the cmbe tag in a prompt entry body. */
	private static String promptText(byte[] body) {
		int offset = 0;
		while (offset + 8 <= body.length) {
			String name = new String(body, offset, 4);
			int length = ((body[offset + 4] & 0xff) << 24) | ((body[offset + 5] & 0xff) << 16)
					| ((body[offset + 6] & 0xff) << 8) | (body[offset + 7] & 0xff);
			if (name.equals("cmbe")) {
				return new String(body, offset + 8, length);
			}
			offset += 8 + length;
		}
		return null;
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String part : query.split("&")) {
				if (part.startsWith(name + "=")) {
					return part.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static byte[] tag(String name, byte[] value) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(name.getBytes(), 0, 4);
		out.write(int4(value.length), 0, 4);
		out.write(value, 0, value.length);
		return out.toByteArray();
	}

	private static byte[] int4(int value) {
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	private static byte[] join(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
		if (body != null && body.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
		}
		exchange.close();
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
