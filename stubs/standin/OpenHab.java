package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for an openHAB server, for tests: an HTTP server on 127.0.0.1 (ephemeral port) with the REST
 * resources the app's openhab package uses: GET /rest (version), GET /rest/things (things with their channels
 * and linked items), GET /rest/items/NAME (type, label, state) and POST /rest/items/NAME with a command as the
 * body, which changes the item's state (ON/OFF; a Color item takes "h,s,b", ON and OFF set its brightness).
 * Unknown items answer 404.
 */
public class OpenHab {

	private static class Item {
		String type;
		String label;
		String state;
	}

	private final HttpServer server;
	private final Map<String, Item> items = new LinkedHashMap<String, Item>();
	private final List<String> things = new ArrayList<String>();
	private final List<String> posts = new ArrayList<String>();

	public OpenHab() throws IOException {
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

	public synchronized void addItem(String name, String type, String label, String state) {
		Item item = new Item();
		item.type = type;
		item.label = label;
		item.state = state;
		items.put(name, item);
	}

	/** A thing with one channel per item given (the channel has the item's type and links the item). */
	public synchronized void addThing(String uid, String label, String... itemNames) {
		StringBuilder channels = new StringBuilder();
		for (String name : itemNames) {
			channels.append(channels.length() > 0 ? "," : "").append("{\"uid\":\"").append(uid).append(':').append(name)
					.append("\",\"id\":\"").append(name).append("\",\"itemType\":\"").append(items.get(name).type)
					.append("\",\"kind\":\"STATE\",\"linkedItems\":[\"").append(name).append("\"]}");
		}
		things.add("{\"statusInfo\":{\"status\":\"ONLINE\"},\"label\":\"" + label + "\",\"UID\":\"" + uid
				+ "\",\"channels\":[" + channels + "]}");
	}

	public synchronized String getState(String item) {
		return items.get(item).state;
	}

	/** The commands posted, as "item=command", in order. */
	public synchronized List<String> getPosts() {
		return new ArrayList<String>(posts);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body = read(exchange.getRequestBody()).trim();
		int status = 200;
		String reply;
		synchronized (this) {
			if ("/rest".equals(path)) {
				reply = "{\"version\":\"2\",\"links\":[]}";
			} else if ("/rest/things".equals(path)) {
				reply = "[" + String.join(",", things) + "]";
			} else if (path.startsWith("/rest/items/") && items.containsKey(path.substring(12))) {
				String name = path.substring(12);
				Item item = items.get(name);
				if ("POST".equals(exchange.getRequestMethod())) {
					posts.add(name + "=" + body);
					item.state = command(item, body);
					reply = "";
				} else {
					reply = "{\"type\":\"" + item.type + "\",\"name\":\"" + name + "\",\"label\":\"" + item.label
							+ "\",\"state\":\"" + item.state + "\",\"stateDescription\":{\"readOnly\":false,\"options\":[]}}";
				}
			} else {
				status = 404;
				reply = "{\"error\":{\"message\":\"not found\",\"http-code\":404}}";
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static String command(Item item, String command) {
		if ("Color".equals(item.type) && !command.contains(",")) {
			String[] hsb = item.state.split(",");
			return hsb[0] + "," + hsb[1] + "," + ("ON".equals(command) ? "100" : "0");
		}
		return command;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
	}
}
