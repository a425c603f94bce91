/*
 * Parses a space-separated Pronto hex code. Word 1 gives the frequency, and words from index 4 on
 * are cycle counts converted to microseconds; getCode reports the frequency in Hz.
 */
package ch.cec.ircontrol.protocol;

public class ProntoSequence extends IrProtocolMatcher {

	private String code;
	private int freq;

	public ProntoSequence(String name, String command, String code) {
		super(name, command);
		this.code = code;
		parseSequence();
	}

	public void parseSequence() {

		String[] t = code.split(" ");
		freq = Integer.parseInt(t[1], 16);

		// convert the Pronto frequency word into Hz
		freq = (int) (1000000.0 / (freq * 0.241246));

		int[] ti = new int[t.length - 4];
		for (int i = 4; i < t.length; i++) {
			// Long arithmetic keeps the product from overflowing, and 22 cycles at 38000 Hz give
			// 578.
			ti[i - 4] = (int) (((long) Integer.parseInt(t[i], 16) * 1000000) / freq);
		}
		setTimings(ti);
	}

	@Override
	public int getCode() {
		return freq;
	}

}
