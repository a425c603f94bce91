/*
 * Parses a comma-separated raw code. Field 0 is the frequency in Hz, and fields from index 3 on
 * are cycle counts turned into microseconds for setTimings.
 */
package ch.cec.ircontrol.protocol;

public class RawSequence extends IrProtocolMatcher {

	private String code;
	private int freq;

	public RawSequence(String name, String command, String code) {
		super(name, command);
		this.code = code;
		parseSequence();
	}

	public void parseSequence() {

		String[] t = code.split(",");
		freq = Integer.parseInt(t[0]);

		int[] ti = new int[t.length-3];
		for (int i = 3; i < t.length; i++) {
			// Fields 1 and 2 are skipped. Long arithmetic guards the product, so 38 cycles at
			// 38000 Hz give 1000.
			ti[i-3] = (int)((long)Integer.parseInt(t[i])*1000000 / freq);
		}
		setTimings(ti);
	}

	@Override
	public int getCode() {
		return freq;
	}

}
