/*
 * Decodes an IRTrans binary record into timings and, for RC5 and RC6 records, reads protocol field
 * values straight from its bit text. parseSequence takes eight pulse and eight pause entries from
 * fixed offsets, then expands a string of table indices into pulse/pause pairs. tryProtocol and
 * findProtocol check the marker in byte 43. When it matches, matchProtocol fills the inherited
 * values map and the masks are copied from it; otherwise the inherited matcher decides.
 */
package ch.cec.ircontrol.protocol;

import ch.cec.ircontrol.device.IrProtocol;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.ArrayList;
import java.util.List;

public class IrTransSequence extends IrProtocolMatcher {

	private byte[] data;

	public IrTransSequence(String name, String command, byte[] data) {
		super(name, command);
		this.data = data;
		parseSequence();
	}

	/**
	 * Walks the protocol's comma-separated format. Each name:count token reads count '0'/'1'
	 * characters into a number, and other tokens only skip characters. Returns false past the data
	 * end or on any other character. Values already stored stay in values even when a later token
	 * fails.
	 */
	private boolean matchProtocol(IrProtocol protocol) {

		int offset = 43;
		if ("RC5".equals(protocol.getName())) {
			offset = 45;
		}
		String[] definitons = protocol.getFormat().split(",");

		for (String def : definitons) {
			String[] defs = def.split(":");
			if (defs != null && defs.length >= 2) {
				boolean[] val = new boolean[Integer.parseInt(defs[1])];

				for (int i = 0; i < Integer.parseInt(defs[1]); i++) {

					if (offset >= data.length) {
						return false;
					}

					if (data[offset] == '0') {
						val[i] = false;
					} else if (data[offset] == '1') {
						val[i] = true;
					} else {
						return false;
					}
					offset++;
				}
				int v = 0;
				for (int i = 0; i < val.length; i++) {
					// Packs the bits most significant first, so the characters 1,0,1 give 5.
					v = v | (val[val.length-i-1] ? 1 : 0) << i;
				}
				values.put(defs[0], v);
				if (defs.length == 3) {
					// A three-part token also stores a shifted copy under its name without the
					// first character plus '+'. A one-bit '~' field is inverted first, so bit 0
					// with shift 6 gives 64.
					if (defs[0].startsWith("~") && defs[1].equals("1")) {
						v = v ^ 1;
					}
					v = v << Integer.parseInt(defs[2]);
					values.put(defs[0].substring(1)+"+", v);
				}
			} else if (def.equals("*") || def.equals(";*")) {
				String[] dd = protocol.getWildcardTokens().split(",");
				offset += dd.length;
			} else {
				offset++;
			}
		}

		return true;
	}

	public void parseSequence() {
		List<Integer> timings = new ArrayList<Integer>();
		
		byte typ = data[43];
		
		int[] s = new int[8];
		int[] p = new int[8];
		
		for (int i = 0; i < 8; i++) {
			// Table entries are little-endian 16-bit words times 8, with pulses from byte 26 and
			// pauses from byte 10. For example, bytes 0x64,0x00 give 800.
			s[i] = ((data[26+i*2] & 0xFF) | ((data[26+i*2+1] & 0xFF) << 8)) * 8;
			p[i] = ((data[10+i*2] & 0xFF) | ((data[10+i*2+1] & 0xFF) << 8)) * 8;
		}
		
		// once a start bit was seen, all following indices are shifted by one
		boolean lastWasS = false;
		// The count of index characters comes from byte 7, and the characters start at byte 45.
		int len = data[7];
		
		for (int i = 0; i < len; i++) {
			int c = data[45+i];
			if (c == 'S') {
				timings.add(s[0]);
				timings.add(p[0]);
				lastWasS = true;
			} else if (c <= '8' && c >= '0' && c - '0' + (lastWasS ? 1 : 0) < 8) {
				int offset = lastWasS ? 1 : 0;
				// Digits whose index, after any 'S' shift, falls beyond the 8 table entries are
				// logged as unknown instead.
				timings.add(s[c-'0'+offset]);
				timings.add(p[c-'0'+offset]);
			} else {
				Log.logError("Unknown character in IRTrans IR sequence "+c, LogCategory.GATEWAYCOMM);
			}
		}

		int[] ti = new int[timings.size()];
		for (int i = 0; i < timings.size(); i++) {
			ti[i] = timings.get(i);
		}
		setTimings(ti);
	}

	@Override
	public boolean tryProtocol(IrProtocol protocol) {
		
		// Only a marker record whose protocol is RC5 or RC6 goes through the bit-text match. A
		// marker record with any other protocol returns false without trying the inherited
		// matcher.
		if (data[43] == -((byte)'~') && ("RC5".equals(protocol.getName()) || "RC6".equals(protocol.getName()))) {
			if (matchProtocol(protocol)) {
				String txt = "";
				
				fMask = 0;
				
				for(String key : values.keySet()) {
					if (txt.length() > 0) {
						txt += ", ";
					}
					txt += key + ": " + values.get(key);
				}
				
				Log.logInfo("Protocol: "+protocol.getName()+" " + txt, LogCategory.OTHER);
				
				// D and S replace dMask and sMask when present, and fMask becomes the sum of F and
				// F+.
				fMask = 0;
				if (values.get("D") != null) {
					dMask = values.get("D");
				}
				if (values.get("S") != null) {
					sMask = values.get("S");
				}
				if (values.get("F") != null) {
					fMask += values.get("F");
				}
				if (values.get("F+") != null) {
					fMask += values.get("F+");
				}

				
				return true;
			}
		} else {
			return super.tryProtocol(protocol);
		}
		return false;
	}

	@Override
	public int getCode() {
		// Byte 8 times 1000, so 38 gives 38000.
		return data[8] * 1000;
	}

	@Override
	public IrProtocol findProtocol() {
		// Marker records fall back to the inherited search when neither RC6 nor RC5 matches.
		if (data[43] == -((byte)'~')) {
			IrProtocol p1 = ControlRegistry.getInstance().getSection("RC5");
			IrProtocol p2 = ControlRegistry.getInstance().getSection("RC6");
			// RC6 is tried first, then RC5, both through tryProtocol so their masks get set.
			if (tryProtocol(p2)) {
				return p2;
			}
			if (tryProtocol(p1)) {
				return p1;
			}
		}
		return super.findProtocol();
	}

	

}
