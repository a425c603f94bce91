package ch.cec.ircontrol.lirc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a LIRC configuration file (lircd.conf): each "begin remote" ... "end remote" block becomes
 * one LircEntry with its timing parameters, its "codes" and its "raw_codes".
 */
public class LircParser {

	private BufferedReader reader;

	public LircParser(Reader reader) {
		this.reader = new BufferedReader(reader);
	}

	/**
	 * Lines are read up to the end of the file; text after a '#' is a comment.
	 */
	public List<LircEntry> parse() throws IOException {
		List<LircEntry> entries = new ArrayList<LircEntry>();
		LircEntry entry = null;
		String section = null;
		String rawName = null;
		ArrayList<Long> rawPulses = null;
		String line;
		while ((line = reader.readLine()) != null) {
			int comment = line.indexOf('#');
			if (comment >= 0) {
				line = line.substring(0, comment);
			}
			// A trimmed empty line splits into one empty token, which the check below skips.
			String[] tokens = line.trim().split("\\s+");
			if (tokens.length == 0 || tokens[0].length() == 0) {
				continue;
			}
			String key = tokens[0].toLowerCase();
			if (key.equals("begin") && tokens.length > 1) {
				String block = tokens[1].toLowerCase();
				if (block.equals("remote")) {
					entry = new LircEntry();
					section = null;
				} else {
					section = block;
				}
			} else if (key.equals("end") && tokens.length > 1) {
				String block = tokens[1].toLowerCase();
				// A raw button still being collected is stored when any block ends, because a raw
				// button has no end marker of its own.
				if (rawName != null && entry != null) {
					entry.addRawCode(rawName, rawPulses);
				}
				rawName = null;
				if (block.equals("remote")) {
					if (entry != null) {
						entries.add(entry);
					}
					entry = null;
				}
				section = null;
			} else if (entry == null) {
				continue;
			} else if ("raw_codes".equals(section)) {
				if (key.equals("name") && tokens.length > 1) {
					// A new name closes the previous raw button; its pulses are the numbers on the
					// lines in between.
					if (rawName != null) {
						entry.addRawCode(rawName, rawPulses);
					}
					rawName = tokens[1];
					rawPulses = new ArrayList<Long>();
				} else if (rawName != null) {
					for (String token : tokens) {
						// A token that is not a number ends parse with a NumberFormatException,
						// here and in the codes section.
						rawPulses.add(Long.valueOf(parseNumber(token)));
					}
				}
			} else if ("codes".equals(section)) {
				// A button may list further codes after the first one; only the first is used
				if (tokens.length > 1) {
					entry.addCode(tokens[0], parseNumber(tokens[1]));
				}
			} else if (section == null) {
				if (key.equals("name") && tokens.length > 1) {
					entry.setName(tokens[1]);
				} else if (key.equals("flags") && tokens.length > 1) {
					entry.setFlags(tokens[1]);
				} else {
					long[] values = new long[tokens.length - 1];
					// A line with only a key stores an empty array, which LircEntry treats like a
					// missing parameter.
					try {
						for (int i = 1; i < tokens.length; i++) {
							values[i - 1] = parseNumber(tokens[i]);
						}
						entry.setParameter(key, values);
					} catch (NumberFormatException e) {
						// parameters that are no numbers are not needed for the pulses
					}
				}
			}
		}
		return entries;
	}

	private long parseNumber(String text) {
		if (text.startsWith("0x") || text.startsWith("0X")) {
			// Hex values are read unsigned, so 0xFFFFFFFFFFFFFFFF fits in a long as -1; decimal
			// values are signed.
			return Long.parseUnsignedLong(text.substring(2), 16);
		}
		return Long.parseLong(text);
	}
}
