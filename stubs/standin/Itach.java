package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a Global Cache iTach, for tests: listens on 127.0.0.1 (ephemeral ports) and speaks the ASCII
 * protocol the app's itach package sends (commands end in CR LF, replies in CR). One module of the given
 * connector type (IR, SERIAL, RELAYSENSOR...); port states that setstate changes and getstate reads back;
 * the IR learner sends a code given by learn() to the connection that enabled it; IR sends are recorded.
 * A second listener stands for the serial port: it records the payload and answers through the serial
 * device's reply (the payload echoed unless set).
 */
public class Itach implements AutoCloseable {

	private final ServerSocket server;
	private final ServerSocket serialServer;
	private final String connector;
	private final Map<String, Integer> states = new HashMap<String, Integer>();
	private final Map<String, String> modes = new HashMap<String, String>();
	private final List<String> received = new ArrayList<String>();
	private final List<String> serialReceived = new ArrayList<String>();
	private volatile OutputStream learner;
	private volatile String serialReply;
	private volatile boolean running = true;

	public Itach(String connector) throws IOException {
		this.connector = connector;
		server = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		serialServer = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		for (int port = 1; port <= 3; port++) {
			states.put("1:" + port, 0);
		}
		start(server, false);
		start(serialServer, true);
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public int getSerialPort() {
		return serialServer.getLocalPort();
	}

	/** All command lines received on the command port, in order. */
	public synchronized List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	public synchronized List<String> getSerialReceived() {
		return new ArrayList<String>(serialReceived);
	}

	public synchronized Integer getState(String address) {
		return states.get(address);
	}

	/** A contact closure or a relay switched by hand. */
	public synchronized void setState(String address, int value) {
		states.put(address, value);
	}

	public String getMode(String key) {
		synchronized (modes) {
			return modes.get(key);
		}
	}

	public boolean isLearning() {
		return learner != null;
	}

	/** The learner sees an IR signal: its code goes to the connection that enabled learning. */
	public void learn(String code) throws IOException {
		OutputStream out = learner;
		if (out != null) {
			write(out, code + "\r");
		}
	}

	/** What the device behind the serial port answers; null echoes the payload. */
	public void setSerialReply(String reply) {
		this.serialReply = reply;
	}

	private void start(final ServerSocket socket, final boolean serial) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (running) {
					try {
						final Socket client = socket.accept();
						Thread c = new Thread(new Runnable() {
							@Override
							public void run() {
								if (serial) {
									serveSerial(client);
								} else {
									serve(client);
								}
							}
						}, "iTach stand-in connection");
						c.setDaemon(true);
						c.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}, "iTach stand-in");
		t.setDaemon(true);
		t.start();
	}

	private void serve(Socket client) {
		try {
			client.setSoTimeout(30000);
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			StringBuilder line = new StringBuilder();
			int c;
			while ((c = in.read()) >= 0) {
				if (c == '\n') {
					continue;
				}
				if (c != '\r') {
					line.append((char) c);
					continue;
				}
				String command = line.toString();
				line.setLength(0);
				synchronized (this) {
					received.add(command);
				}
				if (command.equals("get_IRL")) {
					write(out, "IR Learner Enabled\r");
					learner = out;
				} else if (command.equals("stop_IRL")) {
					learner = null;
					write(out, "IR Learner Disabled\r");
				} else {
					write(out, answer(command) + "\r");
				}
			}
		} catch (IOException e) {
			// connection closed by the app
		} finally {
			try {
				if (learner == client.getOutputStream()) {
					learner = null;
				}
				client.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private String answer(String command) {
		String[] f = command.split(",");
		String address = f.length > 1 ? f[1] : "";
		if (command.equals("getdevices")) {
			return "device,0,0 ETHERNET\rdevice,1,3 " + connector + "\rendlistdevices";
		} else if (f[0].equals("getversion")) {
			return "710-1001-05";
		} else if (f[0].equals("get_IR") || f[0].equals("get_RELAY")) {
			String mode = getMode(f[0].substring(4) + address);
			return f[0].substring(4) + "," + address + "," + (mode != null ? mode : f[0].equals("get_IR") ? connector : "SPST");
		} else if ((f[0].equals("set_IR") || f[0].equals("set_RELAY")) && f.length == 3) {
			synchronized (modes) {
				modes.put(f[0].substring(4) + address, f[2]);
			}
			return f[0].substring(4) + "," + address + "," + f[2];
		} else if (f[0].equals("set_SERIAL") && f.length >= 5) {
			synchronized (modes) {
				modes.put("SERIAL" + address, command.substring(command.indexOf(',', 11) + 1));
			}
			return command.substring(4);
		} else if (f[0].equals("set_SENSORNOTIFY") && f.length == 4) {
			return command.substring(4);
		} else if (f[0].equals("sendir") && f.length > 6) {
			return "completeir," + address + "," + f[2];
		} else if (f[0].equals("stopir") && f.length == 2) {
			return "stopir," + address;
		} else if (f[0].equals("getstate") && f.length == 2) {
			synchronized (this) {
				Integer value = states.get(address);
				return value == null ? "ERR_" + address + ",014" : "state," + address + "," + value;
			}
		} else if (f[0].equals("setstate") && f.length == 3) {
			synchronized (this) {
				if (!states.containsKey(address)) {
					return "ERR_" + address + ",014";
				}
				// Any integer is stored here; a relay on a real iTach takes only 0 or 1.
				states.put(address, Integer.parseInt(f[2]));
				return "state," + address + "," + f[2];
			}
		}
		return "unknowncommand,ERR_" + address + ",001";
	}

	private void serveSerial(Socket client) {
		try {
			client.setSoTimeout(10000);
			byte[] buffer = new byte[4096];
			// One read and one reply, then the connection closes; a real iTach keeps its serial
			// connection open as a stream both ways.
			int n = client.getInputStream().read(buffer);
			if (n > 0) {
				String payload = new String(buffer, 0, n, StandardCharsets.ISO_8859_1);
				synchronized (this) {
					serialReceived.add(payload);
				}
				String reply = serialReply;
				write(client.getOutputStream(), reply != null ? reply : payload);
			}
		} catch (IOException e) {
			// connection closed by the app
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				// ignore
			}
		}
	}

	private static void write(OutputStream out, String text) throws IOException {
		synchronized (out) {
			out.write(text.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
		}
	}

	@Override
	public void close() throws IOException {
		running = false;
		server.close();
		serialServer.close();
	}
}
