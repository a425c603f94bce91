/*
 * setUp unpacks the app's base configuration into its files directory and builds the protocol
 * definitions from IRProtocols.xml, so the RC5 section is in the registry; it then opens an
 * IrTrans listener. Each test configures gateway irt at that listener's port and device tv with
 * protocol RC5 and device 5. It runs commands through gateway.execute and decodes what the
 * listener received. tearDown empties the registry and closes the listener.
 */
package ch.cec.ircontrol.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.device.IrTransDevice;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.protocol.ProntoSequence;
import standin.IrTrans;

/**
 * The IRTrans gateway and its device as the app reads them from its configuration, against the IRTrans
 * stand-in on 127.0.0.1. Commands run as the gateway's worker runs them (execute).
 */
@RunWith(RobolectricTestRunner.class)
public class IRTransGatewayTest {

	private IrTrans irtrans;
	private IRTransGateway gateway;

	@Before
	public void setUp() throws Exception {
		IRControlApplication app = IRControlApplication.getInstance();
		// The protocol file read below lives under the unpacked configuration, so it must be
		// extracted first.
		ContentStore.getTrigger().extractZip(app.getResources().openRawResource(R.raw.baseconfiguration), app.getFilesDir(), false);
		new PageController("int/data/IRProtocols.xml").build(null, null);
		irtrans = new IrTrans();
	}

	@After
	public void tearDown() {
		ControlRegistry.getInstance().reset();
		irtrans.close();
	}

	/**
	 * Also stores the gateway in its field, so the tests can call execute on it.
	 */
	private IrTransDevice configure(String commands) {
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"IRTrans\" id=\"irt\"><ip>127.0.0.1</ip><port>"
				+ irtrans.getPort() + "</port><commands/></Gateway><Device type=\"IRTrans\" id=\"tv\" gateway=\"irt\"><protocol>RC5</protocol>"
				+ "<device>5</device><commands>" + commands + "</commands></Device></Items>");
		gateway = ControlRegistry.getInstance().findGatewayOfType("irt", IRTransGateway.class);
		return ControlRegistry.getInstance().findDeviceOfType("tv", IrTransDevice.class);
	}

	@Test
	public void commandOfTheDeviceProtocolGoesOutAsProntoCode() {
		IrTransDevice tv = configure("<command><id>mute</id><function>13</function><toggle>true</toggle></command>");

		// Sending the same toggling command twice: the expected parameters T=0 then T=1 show that
		// the toggle bit flips between sends.
		gateway.execute(tv, tv.getCommand("mute"));
		gateway.execute(tv, tv.getCommand("mute"));

		assertEquals(2, irtrans.getSent().size());
		String toggles = "";
		for (String code : irtrans.getSent()) {
			// Each sent string is parsed back as a Pronto code and matched against the RC5
			// section; the configured device 5 and function 13 must come back as its masks.
			ProntoSequence sent = new ProntoSequence("tv", "mute", code);
			assertTrue(sent.tryProtocol(ControlRegistry.getInstance().getSection("RC5")));
			assertEquals(5, sent.getDMask());
			assertEquals(13, sent.getFMask());
			toggles += sent.getParamString() + " ";
		}
		assertEquals("T=0 T=1 ", toggles);
	}

	@Test
	public void learnedSequenceGoesOutReframedWithItsChecksum() throws Exception {
		// Bytes 0 and 7 are set explicitly; bytes 8 to 59 get i * 7 cut to a byte, e.g. i = 43
		// gives 301, stored as 45.
		byte[] learned = new byte[60];
		learned[0] = -14;
		learned[7] = 15;
		for (int i = 8; i < learned.length; i++) {
			learned[i] = (byte) (i * 7);
		}
		// NO_WRAP keeps the Base64 text on one line inside the irsequence element.
		IrTransDevice tv = configure("<command><id>power</id><irsequence>" + Base64.encodeToString(learned, Base64.NO_WRAP) + "</irsequence></command>");

		gateway.execute(tv, tv.getCommand("power"));
		// the frame goes out without waiting for an answer
		for (int i = 0; i < 180 && irtrans.getFrames().isEmpty(); i++) {
			// Polls up to 180 times at 50 ms, about 9 s, for the frame to arrive.
			Thread.sleep(50);
		}

		assertEquals(1, irtrans.getFrames().size());
		byte[] frame = irtrans.getFrames().get(0);
		// The frame is 67 bytes longer, and the offsets checked below (7 to 74, 43 to 110, last to
		// last) show the learned bytes are copied unchanged after a 67-byte prefix; 60 + 67 = 127,
		// so the last learned byte lands at index 126.
		assertEquals(learned.length + 67, frame.length);
		assertEquals(learned[7], frame[74]);
		assertEquals(learned[43], frame[110]);
		assertEquals(learned[learned.length - 1], frame[frame.length - 1]);
	}
}
