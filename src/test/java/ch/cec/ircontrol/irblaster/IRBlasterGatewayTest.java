/*
 * Sends IR codes through the phone's IR blaster gateway, with the system IR service replaced by an
 * IrEmitter that records every carrier frequency and pattern it is asked to transmit. Setup loads
 * the protocol definitions from the base configuration, then reads one NEC and one RC5 device and
 * initializes and starts the gateway. Tests run IrActions, wait for the recorded patterns and
 * decode them again with the same protocol sections to check device, function and toggle values.
 */
package ch.cec.ircontrol.irblaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.IConsumerIrService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.protocol.ProntoEncoder;
import ch.cec.ircontrol.protocol.ProntoSequence;
import standin.IrEmitter;

/**
 * The phone's IR blaster gateway and its device as the app reads them from its configuration; the IR
 * emitter behind ConsumerIrManager is the IrEmitter stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class IRBlasterGatewayTest {

	private final IrEmitter emitter = new IrEmitter();
	private IRBlasterGateway gateway;

	@Before
	public void setUp() throws Exception {
		// Registered before anything asks for the consumer IR service, so ConsumerIrManager calls
		// reach the emitter.
		ShadowServiceManager.addBinderService(Context.CONSUMER_IR_SERVICE, IConsumerIrService.class, emitter);
		IRControlApplication app = IRControlApplication.getInstance();
		ContentStore.getTrigger().extractZip(app.getResources().openRawResource(R.raw.baseconfiguration), app.getFilesDir(), false);
		// The protocol file must be loaded before the devices, which name their protocol by
		// section.
		new PageController("int/data/IRProtocols.xml").build(null, null);
		new PageController((String) null).buildFromString(null, null, "<Items><Gateway type=\"IRBlaster\" id=\"phone\"/>"
				+ "<Device type=\"IRBlaster\" id=\"tv\" gateway=\"phone\"><protocol>NEC</protocol><commands>"
				+ "<command><id>power</id><device>4</device><subdevice>251</subdevice><function>8</function></command></commands></Device>"
				+ "<Device type=\"IRBlaster\" id=\"amp\" gateway=\"phone\"><protocol>RC5</protocol><commands>"
				+ "<command><id>mute</id><device>16</device><function>13</function><toggle>true</toggle></command></commands></Device></Items>");
		gateway = ControlRegistry.getInstance().findGatewayOfType("phone", IRBlasterGateway.class);
		// what ControlRegistry.initGateway does with each gateway once the phone is on a network
		gateway.initialize();
		gateway.startWorker();
	}

	@After
	public void tearDown() {
		gateway.stopWorker();
		ControlRegistry.getInstance().reset();
	}

	/**
	 * Waits up to 100 rounds of 50 ms, then requires exactly count patterns, so an extra
	 * transmission also fails.
	 */
	private void awaitTransmissions(int count) throws InterruptedException {
		for (int i = 0; i < 100 && emitter.getPatterns().size() < count; i++) {
			Thread.sleep(50);
		}
		assertEquals(count, emitter.getPatterns().size());
	}

	@Test
	public void irActionIsTransmittedByThePhone() throws Exception {
		assertTrue(gateway.isNetworkAvailable());

		new IrAction("tv", "power").execute();
		awaitTransmissions(1);

		// NEC uses a 38 kHz carrier; the tolerance is 100 Hz.
		assertEquals(38000, emitter.getFrequencies().get(0), 100);
		int[] pattern = emitter.getPatterns().get(0);
		assertEquals(68, pattern.length);
		// NEC's leader: a mark near 9 ms and a space near 4.5 ms, in microseconds, each within 60.
		assertEquals(9024, pattern[0], 60);
		assertEquals(4512, pattern[1], 60);
		// The pattern is turned back into Pronto form and decoded with the NEC section; device 4
		// and function 8 must come back.
		ProntoSequence sent = new ProntoSequence("tv", "power", ProntoEncoder.encode(emitter.getFrequencies().get(0), pattern));
		assertTrue(sent.tryProtocol(ControlRegistry.getInstance().getSection("NEC")));
		assertEquals(4, sent.getDMask());
		assertEquals(8, sent.getFMask());
	}

	@Test
	public void repeatedToggleCommandAlternatesItsToggleBit() throws Exception {
		// Waiting after each send keeps the three patterns in the order the commands were given.
		for (int i = 0; i < 3; i++) {
			new IrAction("amp", "mute").execute();
			awaitTransmissions(i + 1);
		}

		String toggles = "";
		for (int[] pattern : emitter.getPatterns()) {
			ProntoSequence sent = new ProntoSequence("amp", "mute", ProntoEncoder.encode(36000, pattern));
			assertTrue(sent.tryProtocol(ControlRegistry.getInstance().getSection("RC5")));
			assertEquals(16, sent.getDMask());
			toggles += sent.getParamString() + " ";
		}
		// The toggle bit of RC5 flips on each repeat of the same command: 0, 1, 0.
		assertEquals("T=0 T=1 T=0 ", toggles);
	}
}
