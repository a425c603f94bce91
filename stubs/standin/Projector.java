package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a device with a text control protocol (a projector), for tests of the TCP and UDP gateways:
 * listens on 127.0.0.1, TCP and UDP, ephemeral ports. Commands are lines ending in CR (or one datagram each):
 * PWR ON and PWR OFF switch the power, PWR? reads it; each is answered with PWR=ON or PWR=OFF and a CR,
 * anything else with ERR. A TCP connection may carry several commands.
 */
public class Projector implements AutoCloseable {

	private final ServerSocket tcp;
	private final DatagramSocket udp;
	private final List<String> received = new ArrayList<String>();
	private boolean on;
	private volatile boolean running = true;

	public Projector() throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		tcp = new ServerSocket(0, 10, loopback);
		udp = new DatagramSocket(0, loopback);
		udp.setSoTimeout(500);
		Thread tcpThread = new Thread(this::serveTcp, "Projector TCP");
		tcpThread.setDaemon(true);
		tcpThread.start();
		Thread udpThread = new Thread(this::serveUdp, "Projector UDP");
		udpThread.setDaemon(true);
		udpThread.start();
	}

	public int getTcpPort() {
		return tcp.getLocalPort();
	}

	public int getUdpPort() {
		return udp.getLocalPort();
	}

	public synchronized boolean isOn() {
		return on;
	}

	/** The commands received, without their line ends, in order. */
	public synchronized List<String> getReceived() {
		return new ArrayList<String>(received);
	}

	private synchronized String answer(String command) {
		received.add(command);
		if ("PWR ON".equals(command)) {
			on = true;
		} else if ("PWR OFF".equals(command)) {
			on = false;
		} else if (!"PWR?".equals(command)) {
			return "ERR\r";
		}
		return "PWR=" + (on ? "ON" : "OFF") + "\r";
	}

	private void serveTcp() {
		while (running) {
			try (Socket socket = tcp.accept()) {
				socket.setSoTimeout(5000);
				InputStream in = socket.getInputStream();
				OutputStream out = socket.getOutputStream();
				StringBuilder line = new StringBuilder();
				int c;
				while ((c = in.read()) != -1) {
					if (c == '\r' || c == '\n') {
						if (line.length() > 0) {
							out.write(answer(line.toString()).getBytes(StandardCharsets.US_ASCII));
							out.flush();
							line.setLength(0);
						}
					} else {
						line.append((char) c);
					}
				}
			} catch (IOException e) {
				// closed or timed out: wait for the next connection
			}
		}
	}

	private void serveUdp() {
		byte[] buffer = new byte[1024];
		while (running) {
			try {
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				udp.receive(packet);
				String command = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.US_ASCII).trim();
				byte[] reply = answer(command).getBytes(StandardCharsets.US_ASCII);
				udp.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
			} catch (SocketTimeoutException e) {
				// look at running again
			} catch (IOException e) {
				return;
			}
		}
	}

	@Override
	public void close() throws IOException {
		running = false;
		tcp.close();
		udp.close();
	}
}
