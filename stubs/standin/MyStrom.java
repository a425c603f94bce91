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
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for myStrom devices, for tests: an HTTP server on 127.0.0.1 (ephemeral port) answering the REST
 * requests of the app's myStrom code. As a switch: GET relay?state=1|0 switches the relay, GET report gives
 * {"power":watts,"relay":bool}, GET temp gives the temperature (only the second switch model has one). As a
 * bulb: GET /api/v1/device/ gives the state under the bulb's MAC, POST /api/v1/device/ with
 * {"MAC":{"action":"on|off","color":"AARRGGBB","ramp":ms}} changes it. press() plays a button's part: the
 * button calls the address set up for it, GET /MAC-action on the app's button server.
 */
public class MyStrom {

	public static final String BULB_MAC = "5CCF7F0A0B0C";

	private final HttpServer server;
	private final String model;
	private boolean on;
	private String color = "00FFFFFF";

	/** model: "switch", "switch2" (with temperature) or "bulb". */
	public MyStrom(String model) throws IOException {
		this.model = model;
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

	public synchronized boolean isOn() {
		return on;
	}

	/** Switched by hand. */
	public synchronized void setOn(boolean on) {
		this.on = on;
	}

	public synchronized String getColor() {
		return color;
	}

	/** A button press: the call a button makes to the app's button server. Returns the HTTP status. */
	public static int press(int serverPort, String mac, String action) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + serverPort + "/"
				+ mac.replace(":", "") + "-" + action).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		String body = read(exchange.getRequestBody());
		String reply = null;
		synchronized (this) {
			if (model.startsWith("switch") && "/relay".equals(path) && query != null) {
				on = "state=1".equals(query);
				reply = "";
			} else if (model.startsWith("switch") && "/report".equals(path)) {
				// Power is fixed at 42.5 W while on; a real switch reports what its load draws.
				reply = "{\"power\":" + (on ? "42.5" : "0") + ",\"relay\":" + on + "}";
			} else if ("switch2".equals(model) && "/temp".equals(path)) {
				// A fixed reading; a real switch reports its sensor.
				reply = "{\"measured\":24.81,\"compensation\":3.0,\"compensated\":21.87}";
			} else if ("bulb".equals(model) && "/api/v1/device/".equals(path)) {
				if ("POST".equals(exchange.getRequestMethod())) {
					if (!body.contains("\"" + BULB_MAC + "\"")) {
						reply = null;
					} else {
						String action = value(body, "action");
						if (action != null) {
							on = "on".equals(action);
						}
						String newColor = value(body, "color");
						if (newColor != null) {
							color = newColor;
						}
						reply = state();
					}
				} else {
					reply = state();
				}
			}
		}
		byte[] bytes = (reply == null ? "" : reply).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String state() {
		return "{\"" + BULB_MAC + "\":{\"type\":\"rgblamp\",\"on\":" + on + ",\"color\":\"" + color
				+ "\",\"mode\":\"rgb\",\"ramp\":0}}";
	}

	private static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
		return m.find() ? m.group(1) : null;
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
