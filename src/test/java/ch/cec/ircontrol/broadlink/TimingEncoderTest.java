package ch.cec.ircontrol.broadlink;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class TimingEncoderTest {

	@Test
	public void prontoCodeBecomesBroadlinkIrPacket() {
		// Only the first timing needs the three-byte form. The other three fit in one byte each,
		// so the length is 3 + 1 + 1 + 1 = 6.
		byte[] packet = TimingEncoder.encodeTimings("0000 006D 0000 0002 0156 00AB 0015 0015");
		// IR header 0x26, length of the timings (6) little-endian, a long timing as 0x00 + big-endian word,
		// terminated by 0x05.
		assertArrayEquals(new byte[] { 0x26, 0x00, 0x06, 0x00, 0x00, 0x01, 0x27, (byte) 0x93, 0x12, 0x12, 0x05 },
				packet);
	}
}
