package ch.cec.ircontrol.broadlink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.net.Broadcast;
import ch.cec.ircontrol.protocol.BroadlinkSequence;
import standin.Broadlink;

/**
 * The Broadlink RM gateway and its IR and RF devices as the app reads them from its configuration, against
 * the Broadlink stand-in on 127.0.0.1. Commands run as the gateway's worker runs them (execute), since the
 * worker sends only while the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
public class BroadlinkGatewayTest {

	private Broadlink rm;

	@Before
	public void setUp() throws Exception {
		// the IR protocols of the base configuration, as the app's start loads them
		IRControlApplication app = IRControlApplication.getInstance();
		// Unpacks the base configuration into the app's files directory, which the next line needs
		// in order to read IRProtocols.xml.
		ContentStore.getTrigger().extractZip(app.getResources().openRawResource(R.raw.baseconfiguration), app.getFilesDir(), false);
		// Registers the protocol sections, such as NEC and RC5, that the tests decode with.
		new PageController("int/data/IRProtocols.xml").build(null, null);
		rm = new Broadlink(10026);
	}

	@After
	public void tearDown() throws Exception {
		// ends the listener of the gateway's discovery request (sent to the stand-in's address)
		for (int i = 0; i < 50 && Broadcast.killBroadcast(80); i++) {
			Thread.sleep(100);
		}
		// Resets the registry so the next test's configure registers a fresh gateway.
		ControlRegistry.getInstance().reset();
		rm.close();
	}

	private BroadlinkGateway configure(String devices) {
		// The device XML is placed in the same Items as the gateway, so a single build registers
		// both and links each device to the gateway "rm".
		String xml = "<Items><Gateway type=\"Broadlink\" id=\"rm\"><ip>127.0.0.1</ip><port>" + rm.getPort() + "</port></Gateway>"
				+ devices + "</Items>";
		new PageController((String) null).buildFromString(null, null, xml);
		return ControlRegistry.getInstance().findGatewayOfType("rm", BroadlinkGateway.class);
	}

	private static BroadlinkSequence analysed(byte[] data) {
		// Wraps raw packet bytes so that tryProtocol can decode them against a protocol section.
		return new BroadlinkSequence("tv", "power", data);
	}

	@Test
	public void irCommandOfAProtocolDeviceGoesOutAfterAuthorization() throws Exception {
		BroadlinkGateway gateway = configure("<Device type=\"Broadlink\" id=\"tv\" gateway=\"rm\"><protocol>NEC</protocol><commands>"
				+ "<command><id>power</id><device>4</device><subdevice>251</subdevice><function>8</function></command></commands></Device>");
		Device2 tv = ControlRegistry.getInstance().findDeviceOfType("tv", Device2.class);

		// A single execute both authorizes with the device and sends the code, as the first two
		// assertions show.
		gateway.execute(tv, tv.findCommand("power"));

		assertTrue(rm.isAuthorized());
		assertTrue(gateway.isReachable2());
		assertEquals(1, rm.getSent().size());
		BroadlinkSequence sent = analysed(rm.getSent().get(0));
		// Decoding with the NEC section must give back device 4, subdevice 251 and function 8 from
		// the command's XML.
		assertTrue(sent.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		assertEquals(4, sent.getDMask());
		assertEquals(251, sent.getSMask());
		assertEquals(8, sent.getFMask());
		// The model name arrives after the first exchange, so this polls up to about 5 s until the
		// type name is no longer the generic "Broadlink".
		for (int i = 0; i < 50 && "Broadlink".equals(gateway.getTypeName()); i++) {
			Thread.sleep(100);
		}
		assertEquals("Broadlink RM2 Pro Plus", gateway.getTypeName());
	}

	@Test
	public void rfCommandSendsItsStoredSequence() throws Exception {
		byte[] rf = { (byte) 0xb2, 0x00, 0x04, 0x00, 0x0c, 0x1a, 0x0c, 0x1a, 0x05 };
		// The RF code is stored Base64-encoded in irsequence, and it must reach the device byte
		// for byte.
		BroadlinkGateway gateway = configure("<Device type=\"BroadlinkRC\" id=\"gate\" gateway=\"rm\"><commands><command><id>open</id><irsequence>"
				+ Base64.encodeToString(rf, Base64.NO_WRAP) + "</irsequence></command></commands></Device>");
		BroadlinkDevice gate = ControlRegistry.getInstance().findDeviceOfType("gate", BroadlinkDevice.class);

		gateway.execute(gate, gate.findCommand("open"));

		assertArrayEquals(rf, rm.getSent().get(0));
	}

	@Test
	public void temperatureIsReadAsAProperty() throws Exception {
		BroadlinkGateway gateway = configure("");
		gateway.initialize();
		// The temperature is set after initialize and read when accept is called.
		rm.setTemperature(237);

		// The reading 237 is shown as 237 / 10 = "23.7", and getLevel returns the same value as a
		// float.
		assertEquals("23.7", gateway.accept(new DynamicProperty(DynamicProperty.SourceType.Gateway, "rm", "temperature")));
		assertEquals(23.7f, gateway.getLevel(), 0.001f);
	}

	@Test
	public void learnModeHandsOverTheLearnedCode() throws Exception {
		BroadlinkGateway gateway = configure("");
		gateway.initialize();
		// The expected learned code, built from the NEC section and turned into a Broadlink IR
		// packet.
		byte[] code = TimingEncoder.encodeTimings(ControlRegistry.getInstance().getSection("NEC").encode(7, 0, 21, null, 0));

		// the learn editor's steps: learn mode, polling until a code came in, reading it
		gateway.processOperation(new StatusRequest(gateway));
		// A legacy poll made before any signal has arrived reports no success and no data.
		ReadDataLegacyRequest poll = new ReadDataLegacyRequest(gateway);
		gateway.processOperation(poll);
		assertFalse(poll.isSuccess());
		assertNull(poll.getData());
		// The signal arrives only after that poll, so the following read is the one that finds it.
		rm.irSignal(code);
		ReadDataRequest read = new ReadDataRequest(gateway);
		gateway.processOperation(read);

		assertTrue(read.isSuccess());
		BroadlinkSequence learned = analysed(read.getData());
		assertTrue(learned.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		// The 21 passed to encode comes back as the decoded function mask.
		assertEquals(21, learned.getFMask());
	}

	@Test
	public void rfLearnStepsFindTheFrequencyThenCaptureTheCode() throws Exception {
		BroadlinkGateway gateway = configure("");
		gateway.initialize();
		byte[] rf = { (byte) 0xb2, 0x00, 0x10, 0x00, 0x0c, 0x1a, 0x0c, 0x1a, 0x1a, 0x0c, 0x0c, 0x1a, 0x1a, 0x0c, 0x1a, 0x0c, 0x0c, 0x1a, 0x0c, 0x1a, 0x05 };

		gateway.processOperation(new LearnStartRequest(gateway));
		LearnPollRequest poll = new LearnPollRequest(gateway);
		gateway.processOperation(poll);
		// No RF signal has arrived yet, so the poll does not report learned.
		assertFalse(poll.isLearned());
		rm.rfSignal(rf);
		poll = new LearnPollRequest(gateway);
		gateway.processOperation(poll);
		// After the first signal, the poll reports learned, and the capture step can start.
		assertTrue(poll.isLearned());
		gateway.processOperation(new LearnStartDataRequest(gateway));
		// The second sending of the same code is the one that ReadDataRequest returns.
		rm.rfSignal(rf);
		ReadDataRequest read = new ReadDataRequest(gateway);
		gateway.processOperation(read);

		byte[] data = read.getData();
		// Only the first rf.length bytes are compared, since the data read may carry more bytes
		// after the code.
		assertArrayEquals(rf, java.util.Arrays.copyOf(data, rf.length));
	}

	@Test
	public void toggleBitAlternatesWhenTheSameCommandIsSentAgain() throws Exception {
		BroadlinkGateway gateway = configure("<Device type=\"Broadlink\" id=\"tv\" gateway=\"rm\"><protocol>RC5</protocol><commands>"
				+ "<command><id>mute</id><device>0</device><function>13</function><toggle>true</toggle></command></commands></Device>");
		Device2 tv = ControlRegistry.getInstance().findDeviceOfType("tv", Device2.class);

		// The same command is sent three times in a row.
		gateway.execute(tv, tv.findCommand("mute"));
		gateway.execute(tv, tv.findCommand("mute"));
		gateway.execute(tv, tv.findCommand("mute"));

		String toggles = "";
		for (byte[] sent : rm.getSent()) {
			BroadlinkSequence code = analysed(sent);
			assertTrue(code.tryProtocol(ControlRegistry.getInstance().getSection("RC5")));
			assertEquals(13, code.getFMask());
			// getParamString gives the toggle bit as "T=0" or "T=1".
			toggles += code.getParamString() + " ";
		}
		// The toggle bit starts at 0 and flips with each repeat of the command: 0, 1, 0.
		assertEquals("T=0 T=1 T=0 ", toggles);
	}
}
