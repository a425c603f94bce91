/*
 * Turns a string of space-separated hex words into the gateway's timing format: a 4-byte header,
 * one or three bytes per timing, and a terminating 0x05 byte.
 */
package ch.cec.ircontrol.broadlink;

import java.util.ArrayList;

public class TimingEncoder {


	protected static byte[] encodeTimings(String data) {

		ArrayList<Byte> backup = new ArrayList<Byte>();

		String[] hexData = data.split(" ");
		int period = Integer.parseInt(hexData[1], 16);
		// Word 1 is read as the period and rescaled. Example: "006D" = 109, 109 * 0.241246 =
		// 26.2958, and 1000000 / 26.2958 gives 38028.
		period = (int)(1000000 / (period * 0.241246));	
		int length = 0;
		// Words 0 to 3 are skipped. Example timing "0010" = 16: 16 * 1000000 / 38028 = 420, then
		// 420 * 269 / 8192 = 13, which fits in one byte.
		for (int i = 4; i < hexData.length; ++i) {
			int timing = Integer.parseInt(hexData[i], 16);

			// rescale the timing value
			timing = (int) (timing * 1000000L / period);
			timing = timing * 269 / 8192;

			// A value above 255 is written as 0x00 and then the high and low bytes. Example: 300
			// becomes 0x00, 0x01, 0x2C.
			if (timing > 255) {
				backup.add((byte) 0x00);
				backup.add((byte)(timing >> 8));
				backup.add((byte)(timing & 0x00ff));
			}
			else
				backup.add((byte)timing);
		}
		// The length is taken before the 0x05 terminator is added, so the terminator is not
		// counted.
		length = backup.size();

		// terminating byte
		backup.add((byte)0x05);

		byte[] result = new byte[backup.size() + 4];
		for (int i = 0; i < backup.size(); ++i)
			result[i + 4] = backup.get(i);

		// insert the header.
		result[0] = (byte)0x26;
		result[1] = (byte)0x00;
		result[2] = (byte)(length & 0xff); 	// lo-byte of length
		result[3] = (byte)(length >> 8);    // hi-byte of length

		return (result);

	}

}
