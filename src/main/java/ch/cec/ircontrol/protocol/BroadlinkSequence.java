/*
 * Turns a Broadlink byte packet into timing values for the shared matcher. The constructor stores
 * the bytes and parses them at once, and parseSequence hands the scaled timings to setTimings. Any
 * exception, such as an index past the array, is logged, and setTimings is then not called.
 */
package ch.cec.ircontrol.protocol;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class BroadlinkSequence extends IrProtocolMatcher {

	private byte[] data;

	public BroadlinkSequence(String name, String command, byte[] data) {
		super(name, command);
		this.data = data;
		parseSequence();
	}

	public void parseSequence() {
		try {
			// Payload length is a little-endian 16-bit value in bytes 2 and 3, and the payload
			// starts at byte 4. For example, 0x10 and 0x01 give 272. Escaped values use up three
			// of those bytes.
			int relevantLenght = (data[2] & 0xFF) + ((data[3] & 0xFF) << 8);
			List<Integer> timings = new ArrayList<Integer>();
			for (int i = 4; i < (relevantLenght + 4); i++) {
				int val = data[i] & 0xFF;
				// a zero byte is followed by a two-byte big-endian value
				if (val == 0) {
					i++;
					val = ((data[i] & 0xFF) << 8) + (data[i+1] & 0xFF);
					i++;
				}
				// Each unit is scaled by 8192/269, computed in int arithmetic, so 269 units give
				// 8192.
				timings.add(val * 8192 / 269);
			}
			int[] ti = new int[timings.size()];
			for (int i = 0; i < timings.size(); i++) {
				ti[i] = timings.get(i);
			}
			setTimings(ti);
		} catch (Exception e) {
			Log.logErrorWithCause("Error while analzysing Broadlink sequence", LogCategory.OTHER, e);
		}
	}

	
	@Override
	public int getCode() {
		return 38000;
	}

}
