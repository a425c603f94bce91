package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a web-controlled relay, the kind of device an HTTP device of the app talks to, for tests: an
 * HTTP server on 127.0.0.1 (ephemeral port). GET /relay?state=on|off switches the relay, POST /relay with the
 * body on or off does the same; GET /relay reads it. Every answer is the text relay=on or relay=off. Any
 * other path answers 404.
 */
public class WebRelay {

	private final HttpServer server;
	private boolean on;
	private String lastMethod;

	public WebRelay() throws IOException {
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

	public synchronized String getLastMethod() {
		return lastMethod;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		int status = 200;
		synchronized (this) {
			lastMethod = exchange.getRequestMethod();
			String query = exchange.getRequestURI().getQuery();
			String body = read(exchange.getRequestBody()).trim();
			if (!"/relay".equals(exchange.getRequestURI().getPath())) {
				status = 404;
				reply = "not found";
			} else {
				if ("POST".equals(lastMethod) && body.length() > 0) {
					on = "on".equals(body);
				} else if (query != null && query.startsWith("state=")) {
					on = "state=on".equals(query);
				}
				reply = "relay=" + (on ? "on" : "off");
			}
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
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
