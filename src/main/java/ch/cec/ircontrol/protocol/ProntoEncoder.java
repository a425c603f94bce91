/*
 * Builds a Pronto hex string from a frequency in Hz and timings in microseconds. It writes a
 * header of 0000, the frequency word, 0 and the pair count, then one word per timing in carrier
 * cycles.
 */
package ch.cec.ircontrol.protocol;

public class ProntoEncoder {

	public static String encode(int freq, int[] timings) {
		StringBuffer sb = new StringBuffer();
		int lastTimeOffset = 9999;
		long t;
		
		// Pronto frequency word derived from the frequency in Hz
		int prontoFreq = (int) (1000000.0 / (freq * 0.241246));
		int halfSize = (timings.length / 2) + (timings.length%2 == 1 ? 1 : 0);

		
		sb.append(String.format("0000 %04X %04X %04X", prontoFreq, 0, halfSize));
		for (int tim : timings) {
			// Turns microseconds into cycles, so 600 at 38000 Hz gives 22 (22.8 truncated). An odd
			// count is padded with the smallest word so pairs stay complete.
			t = (int) ((float) tim * freq / 1000000f);
			if (t < lastTimeOffset) {
				lastTimeOffset = (int)t;
			}
			sb.append(String.format(" %04X", (int)t));
		}
		if (timings.length % 2 == 1) {
			sb.append(String.format(" %04X", lastTimeOffset));
		}
		
		return sb.toString();
	}

}
