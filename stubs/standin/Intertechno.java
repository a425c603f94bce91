package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an Intertechno ITGW-433 gateway with the 433 MHz sockets it switches, for tests: takes the
 * UDP pulse lists the app sends on 127.0.0.1 (an ephemeral port), decodes them and keeps each socket's
 * state. Two code families, as the app's ir.commands builds them: house code A-P and unit 1-16 (12 bits of
 * four pulses, the last one on/off), and self-learning sockets (a 24 bit selector and an on/off bit; reset
 * sends no selector and makes the sockets forget theirs). Each accepted list is answered "OK".
 */
public class Intertechno implements AutoCloseable {

	private final DatagramSocket socket;
	private final Map<String, Boolean> sockets = new HashMap<String, Boolean>();
	private int resets;

	public Intertechno() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[4096];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						socket.receive(p);
						if (handle(new String(p.getData(), 0, p.getLength(), StandardCharsets.US_ASCII))) {
							byte[] ok = "OK".getBytes(StandardCharsets.US_ASCII);
							socket.send(new DatagramPacket(ok, ok.length, p.getSocketAddress()));
						}
					} catch (Exception e) {
						// closed, or a list that is no code
					}
				}
			}
		}, "Intertechno stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The state of a socket: "C3" for house code C unit 3, "S4660" for self-learning selector 4660; null if never switched. */
	public synchronized Boolean getState(String socketAddress) {
		return sockets.get(socketAddress);
	}

	public synchronized int getResets() {
		return resets;
	}

	private synchronized boolean handle(String text) {
		String[] parts = text.trim().split(",");
		int[] v = new int[parts.length];
		for (int i = 0; i < v.length; i++) {
			v[i] = Integer.parseInt(parts[i].trim());
		}
		if (v.length == 7 + 12 * 4 + 3 && v[3] == 11125) {
			boolean[] bits = bits(v, 7, 12, 2, 3);
			char house = (char) ('A' + value(bits, 0, 4));
			int unit = value(bits, 4, 4) + 1;
			sockets.put("" + house + unit, bits[11]);
			return true;
		}
		if (v.length == 9 + 32 * 4 + 3 && v[3] == 10976) {
			boolean[] bits = bits(v, 9, 32, 1, 0);
			if (!bits[0] && value(bits, 1, 24) == 0) {
				resets++;
				return true;
			}
			sockets.put("S" + (value(bits, 1, 24) + 1), bits[27]);
			return true;
		}
		return false;
	}

	/** Four pulses per bit; a bit is one where pulse a is longer than pulse b of its group. */
	private static boolean[] bits(int[] v, int from, int count, int a, int b) {
		boolean[] bits = new boolean[count];
		for (int i = 0; i < count; i++) {
			bits[i] = v[from + 4 * i + a] > v[from + 4 * i + b];
		}
		return bits;
	}

	/** Least significant bit first. */
	private static int value(boolean[] bits, int from, int count) {
		int value = 0;
		for (int i = 0; i < count; i++) {
			value |= (bits[from + i] ? 1 : 0) << i;
		}
		return value;
	}

	@Override
	public void close() {
		socket.close();
	}
}
