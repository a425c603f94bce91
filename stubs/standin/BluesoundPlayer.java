/*
 * Serves the player API from one synchronized handler that records each request's path and query,
 * decodes the query into a map, and picks a reply by exact path, so the getters read back the
 * state the requests left. The constructor queues the tracks of the first library album before the
 * server starts. Status reports the queue entry at the song position, capped at the last entry,
 * and Skip and Back hold that position between 0 and the last queue index. XML replies get a UTF-8
 * declaration and text/xml, Artwork returns the one PNG whatever is asked, and an unknown path
 * gets 404 with no body.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Bluesound player, for tests: the player's HTTP API (XML replies) on 127.0.0.1, as the app's
 * ch.cec.ircontrol.commands send it. It keeps the state the commands change and read back: play state, volume,
 * the preset playing, the play queue (Add of an album or a file, Delete, Move, Clear), the current song, and the
 * players grouped to it (AddSlave, RemoveSlave, read back by SyncStatus). Its library holds two albums (Albums,
 * Songs, Genres, Artwork), two presets (one of them a playlist whose image comes from Playlists) and two inputs
 * (RadioBrowse?service=Capture).
 */
public class BluesoundPlayer {

	/** The smallest PNG: one transparent pixel. */
	private static final byte[] PNG = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 1, 0, 0,
			0, 1, 8, 6, 0, 0, 0, 31, 21, -60, -119, 0, 0, 0, 11, 73, 68, 65, 84, 120, -100, 99, 96, 0, 2, 0, 0, 5, 0, 1,
			122, 94, -85, 63, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

	/** Album, artist, genre, tracks. */
	private static final String[][] LIBRARY = { { "Kind of Blue", "Miles Davis", "Jazz", "So What", "Blue in Green" },
			{ "Abbey Road", "The Beatles", "Rock", "Come Together", "Something", "Here Comes the Sun" } };

	private final HttpServer server;
	private final String name;
	private final String mac;
	private String state = "play";
	private int volume = 30;
	private int preset;
	private String url;
	private int song;
	private final int playlistId = 7;
	private final List<String[]> queue = new ArrayList<String[]>();
	private final List<String> slaves = new ArrayList<String>();
	private final List<String> requests = new ArrayList<String>();

	public BluesoundPlayer(String name, String mac) throws IOException {
		this.name = name;
		this.mac = mac;
		addAlbum(LIBRARY[0]);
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

	public synchronized String getState() {
		return state;
	}

	public synchronized int getVolume() {
		return volume;
	}

	/** The volume as set on the player itself. */
	public synchronized void setVolume(int volume) {
		this.volume = volume;
	}

	/** The position in the queue of the song playing. */
	public synchronized int getSong() {
		return song;
	}

	public synchronized int getPreset() {
		return preset;
	}

	/** The url of the stream playing (Play?url=...), decoded. */
	public synchronized String getUrl() {
		return url;
	}

	/** The titles in the play queue. */
	public synchronized List<String> getQueue() {
		List<String> titles = new ArrayList<String>();
		for (String[] entry : queue) {
			titles.add(entry[0]);
		}
		return titles;
	}

	public synchronized List<String> getSlaves() {
		return new ArrayList<String>(slaves);
	}

	/** The requests received, as path and query. */
	public synchronized List<String> getRequests() {
		return new ArrayList<String>(requests);
	}

	private void addAlbum(String[] album) {
		for (int i = 3; i < album.length; i++) {
			queue.add(new String[] { album[i], album[0], album[1] });
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		Map<String, String> p = params(query);
		String xml;
		if (path.equals("/Status")) {
			String[] current = queue.isEmpty() ? new String[] { "", "", "" } : queue.get(Math.min(song, queue.size() - 1));
			xml = "<status etag=\"1\"><state>" + state + "</state><volume>" + volume + "</volume><service>"
					+ (url == null ? "LocalMusic" : "TuneIn") + "</service><title1>" + esc(current[0]) + "</title1><artist>"
					+ esc(current[2]) + "</artist><album>" + esc(current[1]) + "</album><image>/Artwork?service=LocalMusic"
					+ "&amp;album=x&amp;artist=y</image><song>" + song + "</song><pid>" + playlistId + "</pid><secs>42</secs>"
					+ "<totlen>337</totlen>" + (preset > 0 ? "<preset_id>" + preset + "</preset_id>" : "") + "</status>";
		} else if (path.equals("/SyncStatus")) {
			StringBuilder sb = new StringBuilder("<SyncStatus name=\"" + esc(name) + "\" mac=\"" + mac + "\" volume=\""
					+ volume + "\" model=\"N130\" brand=\"Bluesound\">");
			for (String slave : slaves) {
				sb.append("<slave id=\"").append(slave).append("\" port=\"11000\"/>");
			}
			xml = sb.append("</SyncStatus>").toString();
		} else if (path.equals("/Play")) {
			if (p.containsKey("url")) {
				url = p.get("url");
				preset = 0;
			}
			if (p.containsKey("id")) {
				song = Integer.parseInt(p.get("id"));
			}
			state = url != null ? "stream" : "play";
			xml = "<state>" + state + "</state>";
		} else if (path.equals("/Pause") || path.equals("/Stop")) {
			state = path.equals("/Pause") ? "pause" : "stop";
			xml = "<state>" + state + "</state>";
		} else if (path.equals("/Skip") || path.equals("/Back")) {
			song = Math.max(0, Math.min(queue.size() - 1, song + (path.equals("/Skip") ? 1 : -1)));
			xml = "<id>" + song + "</id>";
		} else if (path.equals("/Volume")) {
			if (p.containsKey("level")) {
				volume = Integer.parseInt(p.get("level"));
			}
			xml = "<volume>" + volume + "</volume>";
		} else if (path.equals("/Presets")) {
			xml = "<presets prid=\"3\"><preset id=\"1\" name=\"Radio Swiss Jazz\" url=\"TuneIn:s6814\" image=\"/Artwork?"
					+ "preset=1\"/><preset id=\"2\" name=\"Jazz\" url=\"/Load?name=Jazz\"/></presets>";
		} else if (path.equals("/Playlists")) {
			xml = "<playlists><name image=\"/Artwork?playlist=Jazz\">Jazz</name></playlists>";
		} else if (path.equals("/Preset")) {
			if (!p.containsKey("id")) {
				xml = "<error>id missing</error>";
			} else {
				preset = Integer.parseInt(p.get("id"));
				state = "stream";
				xml = "<state>stream</state>";
			}
		} else if (path.equals("/RadioBrowse")) {
			xml = "<radiotime service=\"" + p.get("service") + "\"><item text=\"Optical\" URL=\"Capture%3Ahw%3A1%2C0%2F1%2F25"
					+ "%2F2%2Finput1\" inputType=\"spdif\" type=\"audio\"/><item text=\"Bluetooth\" URL=\"Capture%3Abluez%3Abluetooth\""
					+ " inputType=\"bluetooth\" type=\"audio\"/></radiotime>";
		} else if (path.equals("/Playlist")) {
			StringBuilder sb = new StringBuilder("<playlist name=\"\" modified=\"1\" length=\"" + queue.size() + "\" id=\""
					+ playlistId + "\">");
			for (int i = 0; i < queue.size(); i++) {
				sb.append("<song id=\"").append(i).append("\" songid=\"").append(queue.get(i)[0].hashCode()).append("\">")
						.append("<title>").append(esc(queue.get(i)[0])).append("</title><art>").append(esc(queue.get(i)[2]))
						.append("</art><alb>").append(esc(queue.get(i)[1])).append("</alb><fn>").append(i).append("</fn></song>");
			}
			xml = sb.append("</playlist>").toString();
		} else if (path.equals("/Add")) {
			int before = queue.size();
			if (p.containsKey("file")) {
				queue.add(new String[] { p.get("file"), "", "" });
			} else {
				for (String[] album : LIBRARY) {
					if (album[0].equals(p.get("album")) && album[1].equals(p.get("artist"))) {
						addAlbum(album);
					}
				}
			}
			xml = "<addsong length=\"" + queue.size() + "\">" + (queue.size() - before) + "</addsong>";
		} else if (path.equals("/Delete")) {
			int id = Integer.parseInt(p.get("id"));
			xml = "<deleted>" + (id < queue.size() ? esc(queue.remove(id)[0]) : "") + "</deleted>";
		} else if (path.equals("/Move")) {
			queue.add(Integer.parseInt(p.get("new")), queue.remove(Integer.parseInt(p.get("old"))));
			xml = "<moved>moved</moved>";
		} else if (path.equals("/Clear")) {
			queue.clear();
			song = 0;
			xml = "<playlist modified=\"1\" length=\"0\" id=\"" + playlistId + "\"/>";
		} else if (path.equals("/Albums")) {
			StringBuilder sb = new StringBuilder("<albums><sections>");
			for (String[] album : LIBRARY) {
				String expr = p.get("expr");
				if ((expr == null || (album[0] + album[1]).toLowerCase().contains(expr.toLowerCase()))
						&& (p.get("genre") == null || album[2].equals(p.get("genre")))) {
					sb.append("<section name=\"").append(album[0].charAt(0)).append("\"><album><title>").append(esc(album[0]))
							.append("</title><art>").append(esc(album[1])).append("</art></album></section>");
				}
			}
			xml = sb.append("</sections></albums>").toString();
		} else if (path.equals("/Songs")) {
			StringBuilder sb = new StringBuilder("<songs>");
			for (String[] album : LIBRARY) {
				if (album[0].equals(p.get("album")) && album[1].equals(p.get("artist"))) {
					sb.append("<album quality=\"cd\" time=\"").append(300 * (album.length - 3)).append("\">");
					for (int i = 3; i < album.length; i++) {
						sb.append("<song><track>").append(i - 2).append("</track><title>").append(esc(album[i]))
								.append("</title><art>").append(esc(album[1])).append("</art><alb>").append(esc(album[0]))
								.append("</alb><fn>/music/").append(i).append(".flac</fn><time>300</time></song>");
					}
					sb.append("</album>");
				}
			}
			xml = sb.append("</songs>").toString();
		} else if (path.equals("/Genres")) {
			xml = "<genres><genre>Jazz</genre><genre>Rock</genre></genres>";
		} else if (path.equals("/AddSlave")) {
			for (String slave : p.get("slaves").split(",")) {
				if (!slaves.contains(slave)) {
					slaves.add(slave);
				}
			}
			xml = "<addSlave><slave id=\"" + p.get("slaves") + "\"/></addSlave>";
		} else if (path.equals("/RemoveSlave")) {
			slaves.removeAll(Arrays.asList(p.get("slaves").split(",")));
			xml = "<SyncStatus name=\"" + esc(name) + "\"/>";
		} else if (path.equals("/Artwork")) {
			exchange.getResponseHeaders().set("Content-Type", "image/png");
			reply(exchange, PNG);
			return;
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml");
		reply(exchange, ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes("UTF-8"));
	}

	private static void reply(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		exchange.close();
	}

	private static Map<String, String> params(String query) throws UnsupportedEncodingException {
		Map<String, String> result = new HashMap<String, String>();
		if (query != null) {
			for (String part : query.split("&")) {
				int eq = part.indexOf('=');
				if (eq > 0) {
					result.put(part.substring(0, eq), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
				}
			}
		}
		return result;
	}

	private static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
