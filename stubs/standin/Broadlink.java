package standin;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a Broadlink RM (IR and 433 MHz RF blaster with temperature sensor), for tests: answers UDP
 * on 127.0.0.1 (an ephemeral command port; discovery on port 80 when that port can be had) as the app's
 * broadlink package frames it: a 0x38 byte header with checksums, the body AES-128-CBC encrypted with the
 * IV and the start key the app's gateway uses. The auth request hands out a device id and a session key;
 * later commands must come with them. Commands: 0x01 temperature, 0x02 send (recorded), 0x03 IR learn mode,
 * 0x04 read the learned code, 0x19/0x1a/0x1b RF sweep, frequency check and capture. A remote pressed at
 * the device is given with irSignal / rfSignal.
 */
public class Broadlink implements AutoCloseable {

	private static final byte[] IV = { 0x0F, 0x27, 0x50, (byte) 0xEB, 0x3f, 0x59, 0x57, 0x24, (byte) 0xcd, (byte) 0xe7,
			(byte) 0xc3, 0x5F, 0x34, 0x2d, 0x16, 0x0E };
	private static final byte[] START_KEY = new byte[16];

	private final DatagramSocket socket;
	private DatagramSocket discovery;
	private final int typeCode;
	private final byte[] deviceId = { 0x11, 0x22, 0x33, 0x44 };
	private final byte[] sessionKey = new byte[16];
	private final List<byte[]> sent = new ArrayList<byte[]>();
	private volatile boolean running = true;
	private boolean authorized;
	private boolean irLearning;
	private boolean rfSweep;
	private boolean rfCapture;
	private byte[] rfHeld;
	private byte[] learned;
	private int temperature = 215;

	public Broadlink(int typeCode) throws IOException {
		this.typeCode = typeCode;
		new SecureRandom().nextBytes(sessionKey);
		socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		listen(socket);
		try {
			discovery = new DatagramSocket(new InetSocketAddress("127.0.0.1", 80));
			listen(discovery);
		} catch (IOException e) {
			discovery = null;
		}
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public synchronized boolean isAuthorized() {
		return authorized;
	}

	/** The IR and RF data the app had the device send, in order. */
	public synchronized List<byte[]> getSent() {
		return new ArrayList<byte[]>(sent);
	}

	/** Temperature in tenths of a degree. */
	public synchronized void setTemperature(int tenths) {
		temperature = tenths;
	}

	/** An IR remote pressed in front of the device: learned when the device is in IR learn mode. */
	public synchronized void irSignal(byte[] code) {
		if (irLearning) {
			learned = code;
			irLearning = false;
		}
	}

	/** An RF transmitter held (and then pressed) near the device. */
	public synchronized void rfSignal(byte[] code) {
		rfHeld = code;
		if (rfCapture) {
			learned = code;
			rfCapture = false;
		}
	}

	private void listen(final DatagramSocket s) {
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[2048];
				while (running) {
					try {
						DatagramPacket p = new DatagramPacket(buffer, buffer.length);
						s.receive(p);
						byte[] request = Arrays.copyOf(p.getData(), p.getLength());
						byte[] reply = s == discovery ? discover(request) : answer(request);
						if (reply != null) {
							s.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
						}
					} catch (Exception e) {
						if (s.isClosed()) {
							return;
						}
					}
				}
			}
		}, "Broadlink stand-in");
		t.setDaemon(true);
		t.start();
	}

	private byte[] discover(byte[] request) {
		if (request.length != 0x30) {
			return null;
		}
		byte[] reply = new byte[0x80];
		reply[0x34] = (byte) typeCode;
		reply[0x35] = (byte) (typeCode >> 8);
		byte[] mac = { 0x34, (byte) 0xea, 0x34, 0x01, 0x02, 0x03 };
		System.arraycopy(mac, 0, reply, 0x3a, 6);
		return reply;
	}

	private synchronized byte[] answer(byte[] request) throws Exception {
		if (request.length < 0x38 || checksum(request, 0) != word(request, 0x20)) {
			return null;
		}
		boolean auth = request[0x26] == 0x65;
		byte[] key = auth ? START_KEY : sessionKey;
		byte[] body = crypt(Cipher.DECRYPT_MODE, key, Arrays.copyOfRange(request, 0x38, request.length));
		if (checksum(body, -1) != word(request, 0x34) || !auth && !(authorized && Arrays.equals(deviceId, Arrays.copyOfRange(request, 0x30, 0x34)))) {
			return frame(request, key, new byte[16], 0xfff9);
		}
		if (auth) {
			authorized = true;
			byte[] payload = new byte[32];
			System.arraycopy(deviceId, 0, payload, 0, 4);
			System.arraycopy(sessionKey, 0, payload, 4, 16);
			return frame(request, START_KEY, payload, 0);
		}
		byte[] payload = new byte[16];
		payload[0] = body[0];
		int error = 0;
		switch (body[0]) {
		case 0x01:
			payload[4] = (byte) (temperature / 10);
			payload[5] = (byte) (temperature % 10);
			break;
		case 0x02:
			int length = (body[6] & 0xff) | (body[7] & 0xff) << 8;
			sent.add(Arrays.copyOfRange(body, 4, Math.min(body.length, 4 + 4 + length + 1)));
			break;
		case 0x03:
			irLearning = true;
			learned = null;
			break;
		case 0x04:
			if (learned == null) {
				error = 0xfff6;
			} else {
				payload = new byte[(4 + learned.length + 15) / 16 * 16];
				payload[0] = 0x04;
				System.arraycopy(learned, 0, payload, 4, learned.length);
				learned = null;
			}
			break;
		case 0x19:
			rfSweep = true;
			rfHeld = null;
			learned = null;
			break;
		case 0x1a:
			payload[4] = (byte) (rfSweep && rfHeld != null ? 1 : 0);
			break;
		case 0x1b:
			rfSweep = false;
			rfCapture = true;
			break;
		default:
			error = 0xfffb;
		}
		return frame(request, key, payload, error);
	}

	private byte[] frame(byte[] request, byte[] key, byte[] payload, int error) throws Exception {
		byte[] enc = crypt(Cipher.ENCRYPT_MODE, key, payload);
		byte[] reply = new byte[0x38 + enc.length];
		System.arraycopy(request, 0, reply, 0, 8);
		reply[0x22] = (byte) error;
		reply[0x23] = (byte) (error >> 8);
		reply[0x24] = (byte) typeCode;
		reply[0x25] = (byte) (typeCode >> 8);
		reply[0x26] = (byte) (request[0x26] + 1);
		reply[0x28] = request[0x28];
		reply[0x29] = request[0x29];
		System.arraycopy(deviceId, 0, reply, 0x30, 4);
		int sum = checksum(payload, -1);
		reply[0x34] = (byte) sum;
		reply[0x35] = (byte) (sum >> 8);
		System.arraycopy(enc, 0, reply, 0x38, enc.length);
		sum = checksum(reply, 0);
		reply[0x20] = (byte) sum;
		reply[0x21] = (byte) (sum >> 8);
		return reply;
	}

	/** 0xbeaf plus the bytes, 16 bit; with header 0 the checksum field 0x20/0x21 counts as zero. */
	private static int checksum(byte[] data, int header) {
		int sum = 0xbeaf;
		for (int i = 0; i < data.length; i++) {
			if (header == 0 && (i == 0x20 || i == 0x21)) {
				continue;
			}
			sum += data[i] & 0xff;
		}
		return sum & 0xffff;
	}

	private static int word(byte[] data, int at) {
		return (data[at] & 0xff) | (data[at + 1] & 0xff) << 8;
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(IV));
		return cipher.doFinal(data);
	}

	@Override
	public void close() {
		running = false;
		socket.close();
		if (discovery != null) {
			discovery.close();
		}
	}
}
