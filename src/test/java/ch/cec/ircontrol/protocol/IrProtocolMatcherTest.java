package ch.cec.ircontrol.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.data.ContentStore;
import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.setup.SetupDataManager;

/**
 * Learned IR signals matched to the protocols of the base configuration (int/data/IRProtocols.xml, as the
 * first start installs it), and the Pronto codes the protocols give.
 */
@RunWith(RobolectricTestRunner.class)
public class IrProtocolMatcherTest {

	/** The base configuration as the first start installs it, read by the setup. */
	@Before
	public void installBaseConfiguration() throws Exception {
		IRControlApplication app = IRControlApplication.getInstance();
		// Installs the base configuration from the bundled archive into the app's files directory
		// before each test, so every test matches against the same protocols.
		ContentStore.getTrigger().extractZip(app.getResources().openRawResource(R.raw.baseconfiguration), app.getFilesDir(), false);
		// The setup drops what it read before, so the next call reads the files just extracted.
		SetupDataManager.getInstance().resetInstance();
		// the setup screens open on the gateway list, which loads the configuration
		SetupDataManager.getInstance().getGateways();
	}

	/** An NEC frame as the NEC rules give it, in microseconds: 9 ms / 4.5 ms, 8 bit device, subdevice, function, inverted function, LSB first. */
	private static int[] necFrame(int device, int subdevice, int function) {
		// The fourth byte is the inverted function cut to 8 bits: function 8 gives ~8 & 0xFF =
		// 247.
		int[] bytes = { device, subdevice, function, ~function & 0xFF };
		// 68 timings: the 2 lead-in timings, 32 bits of two timings each, then the stop mark and
		// the trailing gap.
		int[] t = new int[68];
		t[0] = 9000;
		t[1] = 4500;
		for (int i = 0; i < 32; i++) {
			// Bit i comes from byte i / 8, lowest bit first: i = 10 is bit 2 of the subdevice.
			boolean one = ((bytes[i / 8] >> (i % 8)) & 1) == 1;
			t[2 + 2 * i] = 560;
			t[3 + 2 * i] = one ? 1690 : 560;
		}
		// The stop mark closes the last bit's space; the 40000 us gap ends the frame.
		t[66] = 560;
		t[67] = 40000;
		return t;
	}

	/**
	 * Gives null when the loaded configuration has no protocol of that name; the callers then fail
	 * on the null.
	 */
	private static IrProtocol protocol(String name) {
		for (IrProtocol p : SetupDataManager.getInstance().getLanguages()) {
			if (p.getName().equals(name)) {
				return p;
			}
		}
		return null;
	}

	@Test
	public void codeLearnedByAnItachIsRecognisedAsNecAndExportedAsPronto() {
		// the iTach learner reports carrier cycles at the measured frequency
		StringBuilder learned = new StringBuilder("38000,1,1");
		for (int t : necFrame(4, 251, 8)) {
			// Microseconds to carrier cycles at 38 kHz, truncated: 9000 gives 342, 4500 gives 171,
			// 560 gives 21 and 1690 gives 64.
			learned.append(',').append(t * 38 / 1000);
		}
		RawSequence signal = new RawSequence("tv", "power", learned.toString());

		IrProtocol found = signal.findProtocol();
		assertEquals("NEC", found.getName());
		assertTrue(signal.tryProtocol(found));
		// The masks are the values the protocol decoded, which must be the ones the frame was
		// built from.
		assertEquals(4, signal.getDMask());
		assertEquals(251, signal.getSMask());
		assertEquals(8, signal.getFMask());

		String pronto = found.encode(4, 251, 8, null, 0);
		// 006D is the 38 kHz frequency word and 0022 is 34 pairs, the 68 timings. Device 4 sent
		// lowest bit first gives two zero bits, then a one bit (0015 0040).
		assertTrue(pronto, pronto.startsWith("0000 006D 0000 0022 0156 00AB 0015 0015 0015 0015 0015 0040"));
		ProntoSequence exported = new ProntoSequence("tv", "power", pronto);
		// The encoded code must be matched back to NEC, so encoding and matching agree.
		assertEquals("NEC", exported.findProtocol().getName());
	}

	@Test
	public void eachProtocolRecognisesItsOwnCodes() {
		// Each row is protocol, device, subdevice and function. The code is encoded from these
		// values, then must give the same protocol and the same three values back.
		Object[][] cases = { { "NEC", 0x20, 0xDF, 0x10 }, { "RC5", 5, 0, 12 }, { "RC5", 0, 0, 70 }, { "Sony12", 1, 0, 21 },
				{ "Sony15", 0x97, 0, 0x4D }, { "Sony20", 26, 0x49, 0x5A } };
		for (Object[] c : cases) {
			IrProtocol p = protocol((String) c[0]);
			ProntoSequence code = new ProntoSequence("dev", "cmd", p.encode((Integer) c[1], (Integer) c[2], (Integer) c[3], null, 0));
			IrProtocol found = code.findProtocol();
			// The message names the protocol and function, so the failing row shows. A missing
			// match compares as null instead of throwing.
			assertEquals(c[0] + " " + c[3], c[0], found == null ? null : found.getName());
			assertTrue(code.tryProtocol(found));
			assertEquals(c[0] + " device", c[1], code.getDMask());
			assertEquals(c[0] + " subdevice", c[2], code.getSMask());
			assertEquals(c[0] + " function", c[3], code.getFMask());
		}
	}

	@Test
	public void signalOfNoKnownProtocolIsNotMatched() {
		// The fourth word declares four burst pairs, eight durations that fit no protocol's
		// timing.
		ProntoSequence noise = new ProntoSequence("dev", "cmd", "0000 006D 0000 0004 0010 0020 0030 0040 0050 0060 0070 0800");
		assertNull(noise.findProtocol());
	}

	@Test
	public void learnedBroadlinkAndIrDroidUnitsDecodeAsTheirEncodersScaleThem() {
		// Broadlink: 269 units per 8192 us (TimingEncoder), IrDroid: 396 units per 8192 us (IrDroidCodec)
		byte[] broadlink = { 0x26, 0x00, 0x04, 0x00, 0x00, 0x01, 0x0D, 0x20, 0x05 };
		// A fresh sequence is read for each index. The expected values apply the scales named
		// above, so a change to either encoder's scale fails here.
		assertEquals(8192, new BroadlinkSequence("dev", "cmd", broadlink).getTimings()[0]);
		assertEquals(974, new BroadlinkSequence("dev", "cmd", broadlink).getTimings()[1]);
		byte[] irdroid = { 0x01, (byte) 0x8C, 0x00, 0x27 };
		assertEquals(8192, new IrDroidSequence("dev", "cmd", irdroid).getTimings()[0]);
		assertEquals(806, new IrDroidSequence("dev", "cmd", irdroid).getTimings()[1]);
	}
}
