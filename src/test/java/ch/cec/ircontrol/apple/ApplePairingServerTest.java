package ch.cec.ircontrol.apple;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.net.Socket;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.AppleTv;

/**
 * Pairing as the setup's pair button runs it, without the mDNS announcement: the pairing web server on its fixed
 * port 60503 answers the stand-in Apple TV's /pair call for the PIN shown to the user, and reports the pairing GUID
 * it gave the Apple TV.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplePairingServerTest {

	private static final String PAIRING_KEY = "82244618866AA140";

	/**
	 * onUpdate is called on the server's thread and read by the test thread.
	 */
	private volatile String paired;
	private final ApplePairingServer server = new ApplePairingServer() {
		@Override
		public void onUpdate(String pin) {
			paired = pin;
		}
	};

	@After
	public void tearDown() {
		server.stopWebServer();
	}

	private void start() throws InterruptedException {
		// This id is what pair must send back; 4712 is refused in anotherPinIsRefused.
		server.setDeviceId("4711");
		server.setServerName("IRControl - Test");
		server.startWebServer();
		// The test waits up to 5 seconds (50 x 100 ms) for the port to accept. On timeout it
		// returns anyway, and the pair call then fails.
		for (int i = 0; i < 50; i++) {
			try (Socket probe = new Socket("127.0.0.1", 60503)) {
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
	}

	@Test
	public void theAppleTvPairsWithThePinShownToTheUser() throws Exception {
		start();
		Object[] reply = AppleTv.pair(60503, PAIRING_KEY, "4711");
		assertEquals(200, reply[0]);
		byte[] body = (byte[]) reply[1];
		assertEquals("cmpa", new String(body, 0, 4));
		// Each tag is 4 bytes, followed by a 4-byte length. body[7] is the low byte of cmpa's
		// length, which is the whole body minus those 8 bytes.
		assertEquals(body.length - 8, body[7]);
		assertEquals("cmpg", new String(body, 8, 4));
		StringBuilder guid = new StringBuilder();
		// The cmpg tag and length take bytes 8 to 15; the 8 GUID bytes follow at 16 to 23.
		for (int i = 16; i < 24; i++) {
			guid.append(String.format("%02X", body[i]));
		}
		// The pairing is reported on the server's thread, so the test polls up to 5 seconds.
		for (int i = 0; i < 50 && paired == null; i++) {
			Thread.sleep(100);
		}
		assertEquals(guid.toString(), paired);
		assertEquals("cmnm", new String(body, 24, 4));
		// cmnm's length is in bytes 28 to 31; body[31] holds it when the name is shorter than 128
		// bytes.
		assertEquals("IRControl - Test", new String(body, 32, body[31]));
		assertArrayEquals("cmty\0\0\0\7Android".getBytes(), Arrays.copyOfRange(body, 32 + body[31], body.length));
	}

	@Test
	public void anotherPinIsRefused() throws Exception {
		start();
		assertEquals(401, AppleTv.pair(60503, PAIRING_KEY, "4712")[0]);
		assertNull(paired);
	}
}
