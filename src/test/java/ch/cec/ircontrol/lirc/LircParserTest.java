/*
 * Parses one lircd.conf text holding two remotes, a space-encoded one and a raw one, and checks
 * the entries, button names and pulse lists the parser returns. Each test builds its own parser
 * over a fresh StringReader of the same text, so the tests share no reader state.
 */
package ch.cec.ircontrol.lirc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class LircParserTest {

	/**
	 * The TV remote has 4 bits, header 9000/4500, one 560/1690, zero 560/560 and trail 560.
	 * KEY_POWER carries a trailing comment and KEY_MUTE two codes. The RAW remote's KEY_UP
	 * durations are split over two lines.
	 */
	private static final String CONF =
			"# lircd.conf\n"
			+ "begin remote\n"
			+ "  name  TV\n"
			+ "  bits  4\n"
			+ "  flags SPACE_ENC|CONST_LENGTH\n"
			+ "  header 9000 4500\n"
			+ "  one    560 1690\n"
			+ "  zero   560  560\n"
			+ "  ptrail 560\n"
			+ "  begin codes\n"
			+ "    KEY_POWER 0xA   # 1010\n"
			+ "    KEY_MUTE  0x1 0x2\n"
			+ "  end codes\n"
			+ "end remote\n"
			+ "begin remote\n"
			+ "  name  RAW\n"
			+ "  flags RAW_CODES\n"
			+ "  begin raw_codes\n"
			+ "    name KEY_UP\n"
			+ "      100 200 300\n"
			+ "      400 500\n"
			+ "    name KEY_DOWN\n"
			+ "      1 2 3\n"
			+ "  end raw_codes\n"
			+ "end remote\n";

	@Test
	public void eachRemoteBecomesOneEntryWithItsButtons() throws Exception {
		List<LircEntry> entries = new LircParser(new StringReader(CONF)).parse();
		// One entry per begin remote block, in file order.
		assertEquals(2, entries.size());
		assertEquals("TV", entries.get(0).getName());
		assertEquals(Arrays.asList("KEY_POWER", "KEY_MUTE"), entries.get(0).getNames());
		assertEquals(Arrays.asList("KEY_UP", "KEY_DOWN"), entries.get(1).getNames());
	}

	@Test
	public void rawCodesKeepTheirDurationsAcrossLines() throws Exception {
		LircEntry raw = new LircParser(new StringReader(CONF)).parse().get(1);
		// 100 200 300 on one line and 400 500 on the next must join into one list of five.
		assertEquals(Arrays.asList(100L, 200L, 300L, 400L, 500L), raw.getPulses("KEY_UP"));
		assertEquals(Arrays.asList(1L, 2L, 3L), raw.getPulses("KEY_DOWN"));
		// A button the remote does not have gives null, not an empty list.
		assertNull(raw.getPulses("KEY_LEFT"));
	}

	@Test
	public void spaceEncodedCodesBecomeHeaderBitsAndTrail() throws Exception {
		// 11 values in all: 2 for the header, 2 for each of the 4 bits, and 1 for the trail; a 1
		// bit is 560/1690 and a 0 bit 560/560.
		LircEntry tv = new LircParser(new StringReader(CONF)).parse().get(0);
		// header, then 1 0 1 0 most significant bit first, then the trailing pulse
		assertEquals(Arrays.asList(9000L, 4500L, 560L, 1690L, 560L, 560L, 560L, 1690L, 560L, 560L, 560L),
				tv.getPulses("KEY_POWER"));
	}
}
