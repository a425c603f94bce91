package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the firmware of an IrDroid USB transceiver (a CDC serial device), for tests: what the app
 * writes to the device goes to receive, what the device sends back is taken with send. It speaks what the
 * app's Transceiver uses: 0x00 resets to the base mode, 'S' enters the sampling mode (answered "S01"); in
 * sampling mode 0x26 turns on the transmit handshake, 0x25 the notice on completion and 0x03 starts a
 * transmission of 16 bit durations ending with 0xFF 0xFF, taken in packets of 62 bytes (each asked for with
 * the handshake byte 62) and answered 'C'. A remote pressed in front of it (irSignal) is reported in sampling
 * mode as its durations followed by 0xFF 0xFF. How the USB connection reaches it is up to the test.
 */
public class IrDroid {

	private static final int PACKET = 62;

	private enum Mode {
		BASE, SAMPLING, TRANSMIT
	}

	private Mode mode = Mode.BASE;
	private boolean handshake;
	private boolean notify;
	private final List<Byte> toHost = new ArrayList<Byte>();
	private final List<Byte> transmission = new ArrayList<Byte>();
	private final List<byte[]> transmitted = new ArrayList<byte[]>();
	private int packetCount;

	/** Bytes the app wrote to the device. */
	public synchronized void receive(byte[] data) {
		for (byte b : data) {
			take(b);
		}
		notifyAll();
	}

	private void take(byte b) {
		if (mode == Mode.TRANSMIT) {
			transmission.add(b);
			packetCount++;
			int n = transmission.size();
			if (n % 2 == 0 && transmission.get(n - 2) == (byte) 0xFF && transmission.get(n - 1) == (byte) 0xFF) {
				byte[] sequence = new byte[n];
				for (int i = 0; i < n; i++) {
					sequence[i] = transmission.get(i);
				}
				transmitted.add(sequence);
				if (notify) {
					// Only 'C' is ever reported here; the firmware answers a failed transmission
					// with 'F'.
					toHost.add((byte) 'C');
				}
				mode = Mode.SAMPLING;
				handshake = false;
				notify = false;
			} else if (packetCount == PACKET && handshake) {
				packetCount = 0;
				toHost.add((byte) PACKET);
			}
			return;
		}
		if (b == 0x00) {
			mode = Mode.BASE;
			toHost.clear();
		} else if (mode == Mode.BASE && b == 'S') {
			mode = Mode.SAMPLING;
			toHost.addAll(Arrays.asList((byte) 'S', (byte) '0', (byte) '1'));
		} else if (mode == Mode.SAMPLING && b == 0x26) {
			handshake = true;
		} else if (mode == Mode.SAMPLING && b == 0x25) {
			notify = true;
		} else if (mode == Mode.SAMPLING && b == 0x03) {
			mode = Mode.TRANSMIT;
			transmission.clear();
			packetCount = 0;
			if (handshake) {
				toHost.add((byte) PACKET);
			}
		}
	}

	/**
	 * Bytes the device sends to the app: waits up to timeout ms (0: as long as it takes) for some, and
	 * gives at most length of them; 0 when none came.
	 */
	public synchronized int send(byte[] buffer, int offset, int length, int timeout) {
		long end = System.currentTimeMillis() + (timeout > 0 ? timeout : 5000);
		while (toHost.isEmpty() && System.currentTimeMillis() < end) {
			try {
				wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				return 0;
			}
		}
		int n = Math.min(length, toHost.size());
		for (int i = 0; i < n; i++) {
			buffer[offset + i] = toHost.remove(0);
		}
		return n;
	}

	/** An IR remote pressed in front of the transceiver: its durations (16 bit, big-endian units). */
	public synchronized void irSignal(byte[] durations) {
		if (mode == Mode.SAMPLING) {
			for (byte b : durations) {
				toHost.add(b);
			}
			toHost.add((byte) 0xFF);
			toHost.add((byte) 0xFF);
			notifyAll();
		}
	}

	public synchronized boolean isSampling() {
		return mode == Mode.SAMPLING;
	}

	/** The sequences the device transmitted, each with its 0xFF 0xFF end. */
	public synchronized List<byte[]> getTransmitted() {
		return new ArrayList<byte[]>(transmitted);
	}
}
