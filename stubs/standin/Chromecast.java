package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a Chromecast, for tests: its cast channel on 127.0.0.1, over TLS with a self-signed key that the JDK's
 * keytool makes at start. Each message is a 4-byte big-endian length and a protobuf CastMessage (source and
 * destination id, namespace, payload type, a JSON or a binary payload). It answers the device authentication (an
 * answer without error), PING on the heartbeat namespace with PONG, the receiver's GET_STATUS and SET_VOLUME with its
 * status (volume level and muted, and the Default Media Receiver running with its session and transport id), and the
 * media GET_STATUS, PAUSE and PLAY sent to that transport id with the media status. It keeps the volume, muted and the
 * player state that the requests change; CONNECT and CLOSE of the connection namespace need no answer.
 */
public class Chromecast {

	private static final String SESSION = "7f9e3d41-standin";
	private static final String TRANSPORT = "web-7";
	private static final long MEDIA_SESSION = 1;

	private final ServerSocket server;
	private final ObjectMapper json = new ObjectMapper();
	private float level = 0.3f;
	private boolean muted;
	private String playerState = "PLAYING";

	/** Listens at the port, or at a free one for port 0. */
	public Chromecast(int port) throws Exception {
		File store = File.createTempFile("chromecast", ".p12");
		store.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg",
				"EC", "-alias", "cast", "-dname", "CN=Chromecast", "-validity", "1", "-storetype", "PKCS12", "-keystore",
				store.getPath(), "-storepass", "standin").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		keytool.waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "standin".toCharArray());
		}
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "standin".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		server = tls.getServerSocketFactory().createServerSocket(port, 10, InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> serve(socket), "Chromecast connection").start();
				}
			} catch (IOException e) {
				// stopped
			}
		}, "Chromecast");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void stop() throws IOException {
		server.close();
	}

	/** The volume level, 0.0 to 1.0. */
	public synchronized float getLevel() {
		return level;
	}

	public synchronized boolean isMuted() {
		return muted;
	}

	/** PLAYING or PAUSED. */
	public synchronized String getPlayerState() {
		return playerState;
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			DataInputStream in = new DataInputStream(connection.getInputStream());
			DataOutputStream out = new DataOutputStream(connection.getOutputStream());
			while (true) {
				byte[] message = new byte[in.readInt()];
				in.readFully(message);
				CodedInputStream fields = CodedInputStream.newInstance(message);
				String source = null;
				String destination = null;
				String namespace = null;
				String payload = null;
				for (int tag = fields.readTag(); tag != 0; tag = fields.readTag()) {
					switch (tag >>> 3) {
					case 2: source = fields.readString(); break;
					case 3: destination = fields.readString(); break;
					case 4: namespace = fields.readString(); break;
					case 6: payload = fields.readString(); break;
					default: fields.skipField(tag);
					}
				}
				// This answers device authentication with an empty binary payload. A real
				// Chromecast answers with a signed response and its certificate.
				if (namespace.endsWith(".deviceauth")) {
					send(out, destination, source, namespace, null);
				} else {
					String reply = answer(namespace, destination, json.readTree(payload));
					if (reply != null) {
						send(out, destination, source, namespace, reply);
					}
				}
			}
		} catch (IOException e) {
			// the sender closed the connection
		}
	}

	private synchronized String answer(String namespace, String destination, JsonNode request) {
		String type = request.path("type").asText();
		String id = request.path("requestId").asText();
		if (namespace.endsWith(".heartbeat") && type.equals("PING")) {
			return "{\"type\":\"PONG\"}";
		} else if (namespace.endsWith(".receiver") && (type.equals("GET_STATUS") || type.equals("SET_VOLUME"))) {
			JsonNode set = request.path("volume");
			if (set.has("level")) {
				level = (float) set.get("level").asDouble();
			}
			if (set.has("muted")) {
				muted = set.get("muted").asBoolean();
			}
			return "{\"type\":\"RECEIVER_STATUS\",\"requestId\":" + id + ",\"status\":{\"volume\":" + volume()
					+ ",\"applications\":[{\"appId\":\"CC1AD845\",\"displayName\":\"Default Media Receiver\","
					+ "\"sessionId\":\"" + SESSION + "\",\"transportId\":\"" + TRANSPORT + "\",\"statusText\":\"So What\","
					+ "\"isIdleScreen\":false,\"namespaces\":[{\"name\":\"urn:x-cast:com.google.cast.media\"}]}],"
					+ "\"isActiveInput\":true,\"isStandBy\":false}}";
		} else if (namespace.endsWith(".media") && TRANSPORT.equals(destination)) {
			if (type.equals("PAUSE") || type.equals("PLAY")) {
				if (request.path("mediaSessionId").asLong() != MEDIA_SESSION) {
					return "{\"type\":\"INVALID_REQUEST\",\"requestId\":" + id + ",\"reason\":\"INVALID_MEDIA_SESSION_ID\"}";
				}
				playerState = type.equals("PAUSE") ? "PAUSED" : "PLAYING";
			} else if (!type.equals("GET_STATUS")) {
				return null;
			}
			return "{\"type\":\"MEDIA_STATUS\",\"requestId\":" + id + ",\"status\":[{\"mediaSessionId\":" + MEDIA_SESSION
					+ ",\"playbackRate\":1,\"playerState\":\"" + playerState + "\",\"currentTime\":42.0,"
					+ "\"supportedMediaCommands\":15,\"volume\":" + volume() + ",\"media\":{\"contentId\":"
					+ "\"http://127.0.0.1/so-what.mp3\",\"contentType\":\"audio/mpeg\",\"streamType\":\"BUFFERED\","
					+ "\"duration\":337.0,\"metadata\":{\"metadataType\":3,\"title\":\"So What\"}}}]}";
		}
		return null;
	}

	private String volume() {
		return "{\"level\":" + level + ",\"muted\":" + muted + ",\"controlType\":\"attenuation\",\"stepInterval\":0.05}";
	}

	/** A CastMessage with a JSON payload, or with an empty binary one for a null payload, behind its length. */
	private static void send(DataOutputStream out, String source, String destination, String namespace, String payload)
			throws IOException {
		ByteArrayOutputStream message = new ByteArrayOutputStream();
		CodedOutputStream fields = CodedOutputStream.newInstance(message);
		fields.writeEnum(1, 0); // CASTV2_1_0
		fields.writeString(2, source);
		fields.writeString(3, destination);
		fields.writeString(4, namespace);
		fields.writeEnum(5, payload == null ? 1 : 0); // BINARY or STRING
		if (payload == null) {
			fields.writeBytes(7, ByteString.EMPTY);
		} else {
			fields.writeString(6, payload);
		}
		fields.flush();
		out.writeInt(message.size());
		message.writeTo(out);
		out.flush();
	}
}
