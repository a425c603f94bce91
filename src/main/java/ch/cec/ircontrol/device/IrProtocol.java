package ch.cec.ircontrol.device;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.protocol.IrProtocolMatcher;
import ch.cec.ircontrol.protocol.ProntoEncoder;
import ch.cec.ircontrol.protocol.ProntoSequence;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Node;

/**
 * Definition of an infrared protocol, read from an IRProtocol element of the protocol list. It
 * describes a signal in time units: lead-in, data fields, lead-out and the repeat parts, each a
 * comma separated list of units where a positive number is a mark and a negative one a space.
 * <br/>
 * The format is a comma separated list of instructions: "*" the lead-in (the repeat lead-in when
 * the frame repeats), ";*" the start of the repeated part, "name:bits" a data field (D device, S
 * subdevice, F function, T toggle or an extra; a number is a constant, a leading ~ inverts,
 * "name:bits:shift" takes the bits from the shift position on, a negative bit count sends the
 * most significant bit first), "_" the lead-out, "_;*" the lead-out followed by the repeated part,
 * and a plain number one mark or space of that many units.
 * <br/>
 * The IrProtocolMatcher reads the same definition to recognise learned signals; encode and its
 * forms build the Pronto (CCF) code of a device/subdevice/function.
 */
public class IrProtocol {

	private String name;
	/**
	 * Used when the definition gives no frequency.
	 */
	private int frequency = 38000;
	private double timeUnit;
	private String format;
	private String zeroPattern;
	private String onePattern;
	private String leadIn;
	private String leadOut;
	private String repeatLeadIn;
	private String repeatLeadOut;
	private boolean msbFirst = false;
	private int trailingSpace = 0;
	private int priority = 0;
	private String wildcardTokens;
	private String extras;
	private String template;

	/**
	 * Runtime data: the length the matcher last found for a code of this protocol, and the index
	 * in the durations where the repeated part starts (-1 without one).
	 */
	private int codeLength;
	private int repeatOffset = -1;
	private boolean initialized = false;

	/**
	 * A definition that cannot be read is logged; its missing values stay null.
	 */
	public IrProtocol(Node node) {
		try {
			name = XmlUtils.getString(node, "name");
			if (XmlUtils.hasValue(node, "frequency", Integer.class))
				frequency = XmlUtils.getInteger(node, "frequency");
			// A timeunit that cannot be parsed throws, and every field read after it keeps its
			// default.
			timeUnit = Double.parseDouble(XmlUtils.getString(node, "timeunit"));
			format = XmlUtils.getString(node, "format");
			zeroPattern = XmlUtils.getString(node, "zero");
			onePattern = XmlUtils.getString(node, "one");
			if (XmlUtils.hasValue(node, "leadin", String.class))
				leadIn = XmlUtils.getString(node, "leadin");
			if (XmlUtils.hasValue(node, "leadout", String.class))
				leadOut = XmlUtils.getString(node, "leadout");
			if (XmlUtils.hasValue(node, "repeatleadin", String.class))
				repeatLeadIn = XmlUtils.getString(node, "repeatleadin");
			if (XmlUtils.hasValue(node, "repeatleadout", String.class))
				repeatLeadOut = XmlUtils.getString(node, "repeatleadout");
			if (XmlUtils.hasValue(node, "msbfirst", String.class))
				msbFirst = "true".equals(XmlUtils.getString(node, "msbfirst"));
			if (XmlUtils.hasValue(node, "trailingspace", Integer.class))
				trailingSpace = XmlUtils.getInteger(node, "trailingspace");
			if (XmlUtils.hasValue(node, "priority", Integer.class))
				priority = XmlUtils.getInteger(node, "priority");
			if (XmlUtils.hasValue(node, "wildcard", String.class))
				wildcardTokens = XmlUtils.getString(node, "wildcard");
			if (XmlUtils.hasValue(node, "extras", String.class))
				extras = XmlUtils.getString(node, "extras");
			if (XmlUtils.hasValue(node, "template", String.class))
				template = XmlUtils.getString(node, "template");
		} catch (Exception e) {
			// The name may still be null here if reading it failed.
			Log.logErrorWithCause("Error in IR protocol definition " + name, LogCategory.CONFIGURATION, e);
		}
	}

	/**
	 * Finds where the repeated part starts; encode keeps it up to date afterwards.
	 */
	public synchronized void initialize() {
		if (!initialized) {
			// The flag is set before encoding, so a definition that fails to encode is not tried
			// again.
			initialized = true;
			// Encoding with all values 0 is only done to set repeatOffset.
			encode(0, 0, 0, extras, 0);
		}
	}

	public void load() {
		initialize();
	}

	/**
	 * The Pronto code of the signal: the first frame, then the repeated part if the format has
	 * one. A missing subdevice is passed as -1 and leaves S at 0.
	 */
	public String encode(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		ArrayList<Integer> units = buildUnits(values(device, subdevice, function, extras, toggle), false);
		int[] timings = toTimings(units);
		return ProntoEncoder.encode(frequency, timings);
	}

	public String generateCcf(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	public String generateCode(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	public String getTimings(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		return encode(device, subdevice, function, extras, toggle);
	}

	/**
	 * The Pronto code of the repeated part alone, sent again while a key is held; the whole
	 * signal for a format without a repeated part.
	 */
	public String getSequenceTimings(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		ArrayList<Integer> units = buildUnits(values(device, subdevice, function, extras, toggle), true);
		return ProntoEncoder.encode(frequency, toTimings(units));
	}

	private HashMap<String, Integer> values(Integer device, Integer subdevice, Integer function, String extras, int toggle) {
		HashMap<String, Integer> values = new HashMap<String, Integer>();
		values.put("D", device != null ? device : 0);
		// Both a null and a negative subdevice, such as -1, give S = 0.
		values.put("S", subdevice != null && subdevice >= 0 ? subdevice : 0);
		values.put("F", function != null ? function : 0);
		values.put("T", toggle);
		// extras are name=value pairs separated by ';', the form the matcher reports them in
		String list = extras != null ? extras : this.extras;
		if (list != null && list.length() > 0) {
			for (String pair : list.split("[;]")) {
				String[] parts = pair.split("[=]");
				if (parts.length == 2) {
					values.put(parts[0].trim(), Integer.parseInt(parts[1].trim()));
				}
			}
		}
		return values;
	}

	/**
	 * The signal in signed time units, adjacent marks or spaces joined. With repeatOnly only the
	 * part after the repeat start is returned.
	 */
	private ArrayList<Integer> buildUnits(HashMap<String, Integer> values, boolean repeatOnly) {
		ArrayList<Integer> units = new ArrayList<Integer>();
		int repeatStart = -1;
		boolean dataRepeat = false;
		boolean markRepeat = false;
		for (String instruction : format.split("[,]")) {
			instruction = instruction.trim();
			// ";*" records where the repeat starts and then acts as "*". Because dataRepeat is
			// reset, the repeated part begins with the normal lead-in. Only a later plain "*" uses
			// the repeat lead-in.
			if (instruction.equals(";*")) {
				repeatStart = units.size();
				dataRepeat = false;
				instruction = "*";
			}
			if (instruction.equals("*")) {
				if (!dataRepeat) {
					append(units, leadIn);
				} else {
					append(units, repeatLeadIn);
				}
				dataRepeat = true;
			} else if (instruction.indexOf(':') >= 0) {
				appendField(units, instruction.split("[:]"), values);
			} else if (instruction.equals("_") || instruction.equals("_;*")) {
				// The first lead-out uses leadOut. Later ones use repeatLeadOut when it is
				// defined.
				if (!markRepeat || repeatLeadOut == null) {
					append(units, leadOut);
				} else {
					append(units, repeatLeadOut);
				}
				markRepeat = true;
				if (instruction.equals("_;*")) {
					repeatStart = units.size();
					append(units, repeatLeadIn != null ? repeatLeadIn : leadIn);
				}
			} else if (isInteger(instruction)) {
				add(units, Integer.parseInt(instruction));
			}
		}
		// Units alternate, starting with a mark, so an odd count ends on a mark. The trailing
		// space completes the last mark/space pair. For example, [9, -4, 1] with trailingSpace 40
		// becomes [9, -4, 1, -40].
		if (units.size() % 2 == 1 && trailingSpace > 0) {
			add(units, -trailingSpace);
		}
		// Every encode call overwrites this field, so getChannel reflects the last signal built. A
		// repeat start with nothing after it counts as none.
		repeatOffset = repeatStart >= 0 && repeatStart < units.size() ? repeatStart : -1;
		// An offset of 0 means the whole signal repeats, so the full list is returned.
		if (repeatOnly && repeatOffset > 0) {
			return new ArrayList<Integer>(units.subList(repeatOffset, units.size()));
		}
		return units;
	}

	private void appendField(ArrayList<Integer> units, String[] arg, HashMap<String, Integer> values) {
		// A negative count sends this field most significant bit first, even when msbFirst is off.
		int bits = Integer.parseInt(arg[1]);
		int count = Math.abs(bits);
		long value;
		if (isInteger(arg[0])) {
			// A constant is sent as its own bits. For example, "1:2" sends 1 and then 0, least
			// significant bit first.
			value = Integer.parseInt(arg[0]);
		} else {
			boolean inverted = arg[0].startsWith("~");
			String key = inverted ? arg[0].substring(1) : arg[0];
			value = values.containsKey(key) ? values.get(key) : 0;
			if (arg.length == 3) {
				// The shift comes before inversion. For example, with D = 0x1234, "D:8:8" sends
				// 0x12.
				value = value >> Integer.parseInt(arg[2]);
			}
			if (inverted) {
				// All bits are flipped, but only the low count bits are sent. For example, "~F:8"
				// with F = 0x0A sends 0xF5.
				value = ~value;
			}
		}
		for (int i = 0; i < count; i++) {
			int bit = msbFirst || bits < 0 ? count - 1 - i : i;
			boolean one = ((value >> bit) & 1) == 1;
			append(units, one ? onePattern : zeroPattern);
		}
	}

	private void append(ArrayList<Integer> units, String list) {
		if (list == null || list.length() == 0)
			return;
		for (String entry : list.split("[,]")) {
			add(units, Integer.parseInt(entry.trim()));
		}
	}

	/**
	 * Joins a mark to a mark and a space to a space; a signal never starts with a space.
	 */
	private void add(ArrayList<Integer> units, int unit) {
		// Zero units are dropped, and so is a space before the first mark.
		if (unit == 0)
			return;
		if (units.isEmpty()) {
			if (unit > 0)
				units.add(unit);
			return;
		}
		int last = units.get(units.size() - 1);
		if ((last > 0) == (unit > 0)) {
			// Two spaces in a row merge. For example, -1 followed by -10 becomes -11.
			units.set(units.size() - 1, last + unit);
		} else {
			units.add(unit);
		}
	}

	private int[] toTimings(ArrayList<Integer> units) {
		int[] timings = new int[units.size()];
		for (int i = 0; i < timings.length; i++) {
			// The sign is dropped because position decides mark or space. For example, 21 units at
			// a time unit of 26.3 gives 552.
			timings[i] = (int) Math.round(Math.abs(units.get(i)) * timeUnit);
		}
		return timings;
	}

	private boolean isInteger(String text) {
		try {
			Integer.parseInt(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * A sample code of the protocol, analysed so that its device, subdevice and function fill a
	 * learn form; null when the definition has none or it does not match.
	 */
	public IrProtocolMatcher getTemplate() {
		if (template == null || template.length() == 0)
			return null;
		ProntoSequence sample = new ProntoSequence(name, "template", template);
		// The sample is returned only when it is recognised as this protocol.
		if (sample.tryProtocol(this))
			return sample;
		return null;
	}

	public IrProtocolMatcher getIrCode() {
		return getTemplate();
	}

	public IrProtocolMatcher getSignal() {
		return getTemplate();
	}

	/**
	 * Index of the first duration of the repeated part, -1 without one.
	 */
	public int getChannel() {
		return repeatOffset;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return name;
	}

	public String getProtocolName() {
		return name;
	}

	public String getExtras() {
		return extras;
	}

	public String getDefaultExtras() {
		return extras;
	}

	public String getFormat() {
		return format;
	}

	public double getTimeUnit() {
		return timeUnit;
	}

	public String getZeroPattern() {
		return zeroPattern;
	}

	public String getOnePattern() {
		return onePattern;
	}

	public String getLeadIn() {
		return leadIn;
	}

	public String getLeadOut() {
		return leadOut;
	}

	public String getRepeatLeadIn() {
		return repeatLeadIn;
	}

	public String getRepeatLeadOut() {
		return repeatLeadOut;
	}

	public boolean isMsbFirst() {
		return msbFirst;
	}

	public int getTrailingSpace() {
		return trailingSpace;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * The tokens the lead-in takes in a raw IrTrans sequence.
	 */
	public String getWildcardTokens() {
		// Falls back to the lead-in when no wildcard is defined.
		return wildcardTokens != null ? wildcardTokens : leadIn;
	}

	public void setCodeLength(int codeLength) {
		this.codeLength = codeLength;
	}

	@Override
	public String toString() {
		return name;
	}
}
