package ch.cec.ircontrol.lirc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * One remote of a LIRC configuration file: its timing parameters and its buttons, either as raw
 * pulse/space lists or as codes that are encoded with the remote's timings.
 */
public class LircEntry {

	// Attributes
	// ---------------------------------------------------------------
	private String name;
	private String flags = "";
	private HashMap<String, long[]> parameters = new HashMap<String, long[]>();
	private LinkedHashMap<String, ArrayList<Long>> rawCodes = new LinkedHashMap<String, ArrayList<Long>>();
	private LinkedHashMap<String, Long> codes = new LinkedHashMap<String, Long>();

	// Getter and setters
	// ---------------------------------------------------------------
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	void setFlags(String flags) {
		// Upper-cased so the flag checks below do not depend on case.
		this.flags = flags.toUpperCase();
	}

	void setParameter(String key, long[] values) {
		parameters.put(key, values);
	}

	void addRawCode(String button, ArrayList<Long> pulses) {
		rawCodes.put(button, pulses);
	}

	void addCode(String button, long code) {
		codes.put(button, Long.valueOf(code));
	}

	/**
	 * Names of all buttons that can be turned into pulses: every raw code, and the encoded codes
	 * only when the remote uses plain space encoding.
	 */
	public Collection<String> getNames() {
		ArrayList<String> names = new ArrayList<String>(rawCodes.keySet());
		// Codes of RC5, RC6, shift-encoded or raw remotes cannot be built here, so they are not
		// offered.
		if (isSpaceEncoded()) {
			for (String button : codes.keySet()) {
				if (!names.contains(button)) {
					names.add(button);
				}
			}
		}
		return names;
	}

	/**
	 * Alternating pulse and space durations in microseconds, starting with a pulse; null for an
	 * unknown button.
	 */
	public ArrayList<Long> getPulses(String button) {
		ArrayList<Long> raw = rawCodes.get(button);
		// A raw code wins over an encoded code of the same button name.
		if (raw != null) {
			return raw;
		}
		Long code = codes.get(button);
		if (code == null || !isSpaceEncoded()) {
			return null;
		}
		ArrayList<Long> pulses = new ArrayList<Long>();
		// Frame order: leading pulse, header, pre_data bits, pre gap, code bits, post gap,
		// post_data bits, trailing pulse; missing parameters add nothing. With header 9000 4500,
		// bits 2, code 2, one 560 1690, zero 560 560 and ptrail 560 this gives 9000, 4500, 560,
		// 1690, 560, 560, 560.
		addPulse(pulses, getValue("plead", 0));
		addPair(pulses, "header");
		addBits(pulses, getValue("pre_data", 0), (int)getValue("pre_data_bits", 0));
		addPair(pulses, "pre");
		addBits(pulses, code.longValue(), (int)getValue("bits", 0));
		addPair(pulses, "post");
		addBits(pulses, getValue("post_data", 0), (int)getValue("post_data_bits", 0));
		addPulse(pulses, getValue("ptrail", 0));
		// A trailing space carries no signal, so the list always ends with a pulse
		if (pulses.size() % 2 == 0 && pulses.size() > 0) {
			pulses.remove(pulses.size() - 1);
		}
		return pulses;
	}

	// Encoding
	// ---------------------------------------------------------------
	private boolean isSpaceEncoded() {
		return !flags.contains("RC5") && !flags.contains("RC6") && !flags.contains("SHIFT_ENC")
				&& !flags.contains("RAW_CODES");
	}

	private long getValue(String key, long defaultValue) {
		long[] values = parameters.get(key);
		if (values == null || values.length == 0) {
			return defaultValue;
		}
		return values[0];
	}

	private void addPair(ArrayList<Long> pulses, String key) {
		long[] values = parameters.get(key);
		// Fewer than two values, or a pair of zeros, adds nothing.
		if (values != null && values.length >= 2 && (values[0] > 0 || values[1] > 0)) {
			addPulse(pulses, values[0]);
			addSpace(pulses, values[1]);
		}
	}

	/**
	 * Sends the lowest bitCount bits of value, most significant first, or least significant
	 * first when the remote has the REVERSE flag.
	 */
	private void addBits(ArrayList<Long> pulses, long value, int bitCount) {
		long[] one = parameters.get("one");
		long[] zero = parameters.get("zero");
		// Without both one and zero timings no bits are sent.
		if (one == null || zero == null || one.length < 2 || zero.length < 2) {
			return;
		}
		boolean reverse = flags.contains("REVERSE");
		for (int i = 0; i < bitCount; i++) {
			// With 3 bits the order is bit 2, 1, 0; REVERSE sends 0, 1, 2.
			int bit = reverse ? i : bitCount - 1 - i;
			long[] timing = ((value >> bit) & 1) == 1 ? one : zero;
			addPulse(pulses, timing[0]);
			addSpace(pulses, timing[1]);
		}
	}

	/**
	 * Two pulses in a row are merged into one, so the list keeps alternating.
	 */
	private void addPulse(ArrayList<Long> pulses, long duration) {
		if (duration <= 0) {
			return;
		}
		if (pulses.size() % 2 == 1) {
			// Adjacent pulses merge: plead 100 followed by a header pulse of 9000 gives a single
			// 9100 entry.
			pulses.set(pulses.size() - 1, pulses.get(pulses.size() - 1) + duration);
		} else {
			pulses.add(Long.valueOf(duration));
		}
	}

	private void addSpace(ArrayList<Long> pulses, long duration) {
		// A space before any pulse is dropped, so the list always starts with a pulse; two spaces
		// in a row merge.
		if (duration <= 0 || pulses.isEmpty()) {
			return;
		}
		if (pulses.size() % 2 == 0) {
			pulses.set(pulses.size() - 1, pulses.get(pulses.size() - 1) + duration);
		} else {
			pulses.add(Long.valueOf(duration));
		}
	}
}
