package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for an IRTrans LAN gateway, for tests: takes on 127.0.0.1 (an ephemeral port) the UDP messages
 * the app's IRTransGateway sends: ASCII "sndccf <Pronto code>" lines, answered "RESULT OK" (or "RESULT
 * ERROR" for a line without a code), and binary frames of learned sequences (0xc8, length at 68, checksum
 * at 69 over the bytes from 70), which it checks and keeps. Each IR code it sends is kept.
 */
public class IrTrans implements AutoCloseable {

	private final DatagramSocket socket;
	private final List<String> sent = new ArrayList<String>();
	private final List<byte[]> frames = new ArrayList<byte[]>();

	public IrTrans() throws IOException {
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (!socket.isClosed()) {
					try {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						socket.receive(p);
						String reply = handle(Arrays.copyOf(p.getData(), p.getLength()));
						if (reply != null) {
							byte[] r = reply.getBytes(StandardCharsets.US_ASCII);
							socket.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
						}
					} catch (IOException e) {
						// closed
					}
				}
			}
		}, "IRTrans stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** The Pronto codes sent, in order. */
	public synchronized List<String> getSent() {
		return new ArrayList<String>(sent);
	}

	/** The learned-sequence frames sent whose length and checksum were right. */
	public synchronized List<byte[]> getFrames() {
		return new ArrayList<byte[]>(frames);
	}

	private synchronized String handle(byte[] data) {
		if (data.length > 70 && data[0] == (byte) 0xc8) {
			int sum = 0;
			for (int i = 70; i < data.length; i++) {
				sum += data[i];
			}
			if ((sum & 255) == (data[69] & 255) && (data[68] & 255) == data.length - 68) {
				frames.add(data);
			}
			return null;
		}
		String line = new String(data, StandardCharsets.US_ASCII).trim();
		if (!line.startsWith("sndccf")) {
			return "RESULT ERROR";
		}
		String code = line.substring(6).trim();
		if (!code.matches("0000( [0-9A-F]{4}){5,}")) {
			return "RESULT ERROR";
		}
		sent.add(code);
		return "RESULT OK";
	}

	@Override
	public void close() {
		socket.close();
	}
}
