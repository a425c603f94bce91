/*
 * Turns an IrDroid byte buffer into timings by reading consecutive big-endian 16-bit words over
 * the whole array and scaling each. The constructor parses right away, and errors are logged.
 */
package ch.cec.ircontrol.protocol;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class IrDroidSequence extends IrProtocolMatcher {

	private byte[] data;

	public IrDroidSequence(String name, String command, byte[] data) {
		super(name, command);
		this.data = data;
		parseSequence();
	}

	public void parseSequence() {
		try {
			int len = data.length;
			List<Integer> timings = new ArrayList<Integer>();
			int i = 0;
			
			// Each pass uses two bytes. With an odd length the final data[i+1] throws, and the
			// catch logs it without calling setTimings.
			for (i = 0; i < (len + 0); i+=2) {
				int val = ((data[i] & 0xFF) << 8) + (data[i+1] & 0xFF);
				// Scale factor 8192/396, so 396 units give 8192.
				timings.add( val * 8192 / 396);
			}
			int[] ti = new int[timings.size()];
			for (i = 0; i < timings.size(); i++) {
				ti[i] = timings.get(i);
			}
			setTimings(ti);
		} catch (Exception e) {
			Log.logErrorWithCause("Error while analzysing IrDroid sequence", LogCategory.OTHER, e);
		}
	}

	
	@Override
	public int getCode() {
		return 38000;
	}

}
