package ch.cec.ircontrol.protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ProntoEncoderTest {

	/**
	 * The fourth word counts burst pairs: three timings padded to four make 0002.
	 */
	@Test
	public void learnedTimingsBecomeProntoWordsPaddedToWholePairs() {
		// 38 kHz carrier: frequency word 0x6D; 9000/4500/560 us are 342/171/21 carrier cycles, the odd list padded
		// with the shortest one.
		assertEquals("0000 006D 0000 0002 0156 00AB 0015 0015",
				ProntoEncoder.encode(38000, new int[] { 9000, 4500, 560 }));
	}
}
