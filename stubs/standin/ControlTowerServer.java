package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the online IR code database the app's irdb package (Control Tower) and its command client
 * (gateway2.ApiClient) use, for tests: an HTTP server on 127.0.0.1 holding a small catalogue (brands, their
 * device types, models, and a code set per model) and accounts. REST part: POST api/account/login
 * {"Email","Password"} gives an API key ({"Status":"success","Account":{"ApiKey":..}}), api/brands,
 * api/brands/B/types, api/brands/B/types/T/models/ list the catalogue (path segments with the app's
 * substitutions, e.g. xfslx for /), api/codesets/ID?output=email&amp;apikey=K mails the code set to the
 * account (kept as sent mail), api/account/logout?apikey=K ends the session; a wrong login or key is
 * answered {"Message":..}. Command part: the script "ControlTower" takes the form parameters command
 * (GetCodeSet) and data (&lt;data&gt;&lt;id&gt;ID&lt;/id&gt;&lt;/data&gt;) with an HTTP basic login and answers the
 * code set as JSON.
 */
public class ControlTowerServer implements AutoCloseable {

	/** One code of a code set: function name, iTach sendir code and Pronto code. */
	public static class Code {
		final String function;
		final String sendir;
		final String pronto;

		public Code(String function, String sendir, String pronto) {
			this.function = function;
			this.sendir = sendir;
			this.pronto = pronto;
		}
	}

	private static class Model {
		final String id;
		final String brand;
		final String type;
		final String name;
		final List<Code> codes;

		Model(String id, String brand, String type, String name, List<Code> codes) {
			this.id = id;
			this.brand = brand;
			this.type = type;
			this.name = name;
			this.codes = codes;
		}
	}

	private final HttpServer server;
	private final List<Model> models = new ArrayList<Model>();
	private final Map<String, String> accounts = new HashMap<String, String>();
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final List<String> mails = new ArrayList<String>();

	public ControlTowerServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/** Address of the REST part (the setting controlTowerUrl) and of the command script (controlTowerApiUrl). */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public synchronized void addAccount(String email, String password) {
		accounts.put(email, password);
	}

	public synchronized void addModel(String id, String brand, String type, String name, List<Code> codes) {
		models.add(new Model(id, brand, type, name, codes));
	}

	/** The mails sent, each "email: model id: functions". */
	public synchronized List<String> getMails() {
		return new ArrayList<String>(mails);
	}

	public synchronized int getSessionCount() {
		return sessions.size();
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> params = form(query);
		String body = read(exchange.getRequestBody());
		if (path.equals("/ControlTower")) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			// Only the form of the header is checked here: any Basic credentials pass, whereas the
			// service checks them.
			if (auth == null || !auth.startsWith("Basic ")) {
				reply(exchange, 401, "");
				return;
			}
			Map<String, String> post = form(body);
			Matcher id = Pattern.compile("<id>(.*)</id>").matcher(String.valueOf(post.get("data")));
			Model model = "GetCodeSet".equals(post.get("command")) && id.find() ? model(unescape(id.group(1))) : null;
			reply(exchange, 200, model == null ? "{\"Message\":\"Unknown code set\"}" : codes(model));
			return;
		}
		String[] p = path.substring(1).split("/");
		if (path.equals("/api/account/login")) {
			String email = field(body, "Email");
			String password = field(body, "Password");
			if (email != null && password != null && password.equals(accounts.get(email))) {
				String key = UUID.randomUUID().toString();
				sessions.put(key, email);
				reply(exchange, 200, "{\"Status\":\"success\",\"Account\":{\"Email\":\"" + email + "\",\"ApiKey\":\"" + key + "\"}}");
			} else {
				reply(exchange, 200, "{\"Status\":\"failure\",\"Message\":\"Invalid e-mail or password\"}");
			}
		} else if (path.equals("/api/account/logout")) {
			sessions.remove(params.get("apikey"));
			reply(exchange, 200, "{\"Status\":\"success\"}");
		} else if (path.equals("/api/brands")) {
			StringBuilder json = new StringBuilder();
			for (String brand : distinct(null, null)) {
				json.append(json.length() > 0 ? "," : "").append("{\"Name\":\"").append(brand).append("\"}");
			}
			reply(exchange, 200, "[" + json + "]");
		} else if (p.length == 4 && p[1].equals("brands") && p[3].equals("types")) {
			StringBuilder json = new StringBuilder();
			for (String type : distinct(segment(p[2]), null)) {
				json.append(json.length() > 0 ? "," : "").append("{\"Type\":\"").append(type).append("\"}");
			}
			reply(exchange, 200, "[" + json + "]");
		} else if (p.length == 6 && p[1].equals("brands") && p[3].equals("types") && p[5].equals("models")) {
			StringBuilder json = new StringBuilder();
			for (Model m : models) {
				if (m.brand.equals(segment(p[2])) && m.type.equals(segment(p[4]))) {
					json.append(json.length() > 0 ? "," : "").append("{\"ID\":\"").append(m.id).append("\",\"Brand\":\"").append(m.brand)
							.append("\",\"Type\":\"").append(m.type).append("\",\"Name\":\"").append(m.name).append("\",\"Notes\":\"\"}");
				}
			}
			reply(exchange, 200, "[" + json + "]");
		} else if (p.length == 3 && p[1].equals("codesets")) {
			String email = sessions.get(params.get("apikey"));
			Model model = model(p[2]);
			if (email == null) {
				reply(exchange, 200, "{\"Message\":\"Authorization has been denied for this request.\"}");
			} else if (model == null) {
				reply(exchange, 200, "{\"Message\":\"Unknown code set\"}");
			} else if ("email".equals(params.get("output"))) {
				StringBuilder functions = new StringBuilder();
				for (Code c : model.codes) {
					functions.append(functions.length() > 0 ? "," : "").append(c.function);
				}
				// Nothing is mailed in this stub. The line is only kept for getMails, whereas the
				// service sends the code set to the account's address.
				mails.add(email + ": " + model.id + ": " + functions);
				reply(exchange, 200, "{\"Status\":\"success\"}");
			} else {
				reply(exchange, 200, codes(model));
			}
		} else {
			reply(exchange, 404, "");
		}
	}

	private Model model(String id) {
		for (Model m : models) {
			if (m.id.equals(id)) {
				return m;
			}
		}
		return null;
	}

	private List<String> distinct(String brand, String type) {
		List<String> result = new ArrayList<String>();
		for (Model m : models) {
			String value = brand == null ? m.brand : m.type;
			if ((brand == null || m.brand.equals(brand)) && !result.contains(value)) {
				result.add(value);
			}
		}
		return result;
	}

	private static String codes(Model model) {
		StringBuilder json = new StringBuilder();
		for (Code c : model.codes) {
			json.append(json.length() > 0 ? "," : "").append("{\"Function\":\"").append(c.function).append("\",\"Code1\":\"").append(c.sendir)
					.append("\",\"Code2\":\"\",\"HexCode1\":\"").append(c.pronto).append("\",\"HexCode2\":\"\"}");
		}
		return "[" + json + "]";
	}

	/** A path segment as the app's irdb requests write it: special characters as text tokens. */
	private static String segment(String s) {
		return s.replace("xaddx", "+").replace("xmodx", "%").replace("xquex", "?").replace("xcolx", ":").replace("xltx", "<")
				.replace("xgtx", ">").replace("xfslx", "/").replace("xampx", "&");
	}

	private static String unescape(String s) {
		return s.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
	}

	private static String field(String json, String name) {
		Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
		return m.find() ? m.group(1).replace("\\\"", "\"").replace("\\\\", "\\") : null;
	}

	private static Map<String, String> form(String text) throws IOException {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty()) {
			return result;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				result.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return result;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static void reply(HttpExchange exchange, int status, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		if (bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
