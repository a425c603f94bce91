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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a Philips Hue bridge, for tests: an HTTP server on 127.0.0.1 (ephemeral port) with the REST
 * resources the app's hue package uses. POST /api registers a user while the link button is pressed; under
 * /api/USER: config, lights (list, one light, PUT state, PUT name), groups (list, one group, PUT action, which
 * switches its lights; group 0 stands for all lights). Light states change with the PUTs and are read back;
 * what a light reports follows its kind (on/off only, dimmable, colour). Errors come as the bridge's error
 * list (unauthorized user, link button not pressed, resource not available).
 */
public class HueBridge {

	/** A light: on/off only ("On/Off plug-in unit"), dimmable ("Dimmable light") or colour ("Extended color light"). */
	private static class Light {
		String name;
		String type;
		boolean on;
		int bri = 254;
		int hue;
		int sat;
	}

	private static class Group {
		String name;
		String type;
		List<String> lights = new ArrayList<String>();
	}

	private final HttpServer server;
	private final Map<String, Light> lights = new LinkedHashMap<String, Light>();
	private final Map<String, Group> groups = new LinkedHashMap<String, Group>();
	private final List<String> users = new ArrayList<String>();
	private boolean linkButton;

	public HueBridge() throws IOException {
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

	public synchronized void addUser(String user) {
		users.add(user);
	}

	public synchronized boolean hasUser(String user) {
		return users.contains(user);
	}

	public synchronized void pressLinkButton() {
		linkButton = true;
	}

	public synchronized void addLight(String id, String name, String type) {
		Light light = new Light();
		light.name = name;
		light.type = type;
		lights.put(id, light);
	}

	public synchronized void addGroup(String id, String name, String type, String... lightIds) {
		Group group = new Group();
		group.name = name;
		group.type = type;
		for (String light : lightIds) {
			group.lights.add(light);
		}
		groups.put(id, group);
	}

	public synchronized boolean isOn(String light) {
		return lights.get(light).on;
	}

	public synchronized int getBrightness(String light) {
		return lights.get(light).bri;
	}

	public synchronized String getName(String light) {
		return lights.get(light).name;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
		String body = read(exchange.getRequestBody());
		String reply;
		synchronized (this) {
			reply = answer(method, path, body);
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String answer(String method, String[] path, String body) {
		if (path.length == 1 && "POST".equals(method)) {
			// In this stub the link button stays pressed once pressLinkButton is called, whereas
			// the bridge releases it after 30 seconds. The request body, with its devicetype, is
			// ignored. The username is "user" plus a running count, whereas the bridge generates a
			// random one.
			if (!linkButton) {
				return error(101, "", "link button not pressed");
			}
			String user = "user" + (users.size() + 1);
			users.add(user);
			return "[{\"success\":{\"username\":\"" + user + "\"}}]";
		}
		// A registered user asking for /api/USER with no resource gets the unauthorized-user error
		// here, whereas the bridge answers with its whole state.
		if (path.length < 3 || !users.contains(path[1])) {
			return error(1, "/", "unauthorized user");
		}
		String resource = path[2];
		String id = path.length > 3 ? path[3] : null;
		if ("config".equals(resource)) {
			// This is a fixed three-member object for any user, whereas the bridge's config has
			// many more members.
			return "{\"name\":\"Stand-in bridge\",\"modelid\":\"BSB002\",\"apiversion\":\"1.0.0\"}";
		}
		if ("lights".equals(resource)) {
			if (id == null) {
				StringBuilder sb = new StringBuilder("{");
				for (Map.Entry<String, Light> entry : lights.entrySet()) {
					sb.append(sb.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":").append(toJson(entry.getKey()));
				}
				return sb.append('}').toString();
			}
			Light light = lights.get(id);
			if (light == null) {
				return error(3, "/lights/" + id, "resource, /lights/" + id + ", not available");
			}
			if ("PUT".equals(method) && path.length > 4 && "state".equals(path[4])) {
				return setState(id, light, body);
			}
			if ("PUT".equals(method)) {
				light.name = string(body, "name");
				return "[{\"success\":{\"/lights/" + id + "/name\":\"" + light.name + "\"}}]";
			}
			return toJson(id);
		}
		if ("groups".equals(resource) && id != null) {
			Group group = groups.get(id);
			if ("0".equals(id)) {
				group = new Group();
				group.name = "all";
				group.lights.addAll(lights.keySet());
			}
			if (group == null) {
				return error(3, "/groups/" + id, "resource, /groups/" + id + ", not available");
			}
			if ("PUT".equals(method) && path.length > 4 && "action".equals(path[4])) {
				for (String light : group.lights) {
					setState(light, lights.get(light), body);
				}
				// This reports true whenever the body has an on member, even "on":false, whereas
				// the bridge echoes the value it set. Errors that setState returns for lights
				// without colour are dropped here.
				return "[{\"success\":{\"/groups/" + id + "/action/on\":" + (value(body, "on") != null) + "}}]";
			}
			return groupJson(group);
		}
		if ("groups".equals(resource)) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<String, Group> entry : groups.entrySet()) {
				sb.append(sb.length() > 1 ? "," : "").append('"').append(entry.getKey()).append("\":").append(groupJson(entry.getValue()));
			}
			return sb.append('}').toString();
		}
		return error(3, "/" + resource, "resource, /" + resource + ", not available");
	}

	/** Applies what the light's kind supports; a colour on a light without colour is an error, as on the bridge. */
	private String setState(String id, Light light, String body) {
		String on = value(body, "on");
		if (on != null) {
			light.on = "true".equals(on);
		}
		String bri = value(body, "bri");
		if (bri != null && !light.type.startsWith("On/Off")) {
			light.bri = Integer.parseInt(bri);
		}
		String hue = value(body, "hue");
		if (hue != null) {
			if (!light.type.contains("color")) {
				return error(6, "/lights/" + id + "/state/hue", "parameter, hue, not available");
			}
			light.hue = Integer.parseInt(hue);
			light.sat = Integer.parseInt(value(body, "sat"));
		}
		// A single success entry, for on, comes back whatever the body changed, whereas the bridge
		// lists an entry for each attribute. When hue is refused above, on and bri set before it
		// stay applied, but only the error is returned.
		return "[{\"success\":{\"/lights/" + id + "/state/on\":" + light.on + "}}]";
	}

	private String toJson(String id) {
		Light light = lights.get(id);
		String state = "\"on\":" + light.on + ",\"reachable\":true";
		if (!light.type.startsWith("On/Off")) {
			state += ",\"bri\":" + light.bri;
		}
		if (light.type.contains("color")) {
			state += ",\"hue\":" + light.hue + ",\"sat\":" + light.sat + ",\"ct\":366";
		}
		return "{\"state\":{" + state + "},\"type\":\"" + light.type + "\",\"name\":\"" + light.name
				+ "\",\"modelid\":\"SB-" + id + "\",\"manufacturername\":\"Stand-in\",\"uniqueid\":\"00:17:88:01:00:00:00:0" + id
				+ "-0b\",\"swversion\":\"1.0\"}";
	}

	private String groupJson(Group group) {
		StringBuilder ids = new StringBuilder();
		boolean all = !group.lights.isEmpty();
		boolean any = false;
		for (String light : group.lights) {
			ids.append(ids.length() > 0 ? "," : "").append('"').append(light).append('"');
			all &= lights.get(light).on;
			any |= lights.get(light).on;
		}
		return "{\"name\":\"" + group.name + "\",\"lights\":[" + ids + "],\"type\":\"" + group.type
				+ "\",\"state\":{\"all_on\":" + all + ",\"any_on\":" + any + "},\"action\":{\"on\":" + any + "}}";
	}

	private static String error(int type, String address, String description) {
		return "[{\"error\":{\"type\":" + type + ",\"address\":\"" + address + "\",\"description\":\"" + description + "\"}}]";
	}

	/** A number or boolean member of a flat JSON object, or null. */
	private static String value(String json, String key) {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(true|false|-?\\d+)").matcher(json);
		return m.find() ? m.group(1) : null;
	}

	private static String string(String json, String key) {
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
