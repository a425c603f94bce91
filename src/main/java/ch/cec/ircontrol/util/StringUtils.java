package ch.cec.ircontrol.util;

import android.graphics.Color;

/**
 * Small String helpers used all over the app: emptiness checks, number and color checks before a
 * value is parsed, and a few conversions for logging and identifiers.
 */
public class StringUtils {

	/**
	 * True for null and for a value whose text has length 0 (a String, an Editable or a request
	 * result).
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().length() == 0;
	}

	public static boolean isNotEmpty(Object value) {
		return !isEmpty(value);
	}

	/**
	 * True for null, an empty text or a text of white space only.
	 */
	public static boolean isBlank(CharSequence text) {
		if (text == null)
			return true;
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isWhitespace(text.charAt(i)))
				return false;
		}
		return true;
	}

	/**
	 * True when Integer.parseInt accepts the text, e.g. "12", "-5" or "+3"; false for null.
	 */
	public static boolean isInteger(String text) {
		if (text == null)
			return false;
		try {
			// Values outside the int range fail, e.g. "3000000000", and so do blanks around the
			// digits.
			Integer.parseInt(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * Same rule as isInteger: the callers go on with Integer.parseInt.
	 */
	public static boolean isNumeric(String text) {
		return isInteger(text);
	}

	/**
	 * True when Float.parseFloat accepts the text, e.g. "0.5"; false for null.
	 */
	public static boolean isFloat(String text) {
		if (text == null)
			return false;
		try {
			// Float.parseFloat trims white space and also accepts forms like "1e3", "NaN" and
			// "Infinity".
			Float.parseFloat(text);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * True for a hex color with leading #, in the form #RRGGBB or #AARRGGBB.
	 */
	public static boolean isHexColor(String text) {
		if (text == null || !text.startsWith("#") || (text.length() != 7 && text.length() != 9))
			return false;
		for (int i = 1; i < text.length(); i++) {
			// Character.digit takes both cases, so "#ff00AA" passes.
			if (Character.digit(text.charAt(i), 16) < 0)
				return false;
		}
		return true;
	}

	/**
	 * True when Color.parseColor accepts the text: a hex color (#RRGGBB, #AARRGGBB) or a color name
	 * Android knows, e.g. red.
	 */
	public static boolean isColor(String text) {
		if (text == null)
			return false;
		try {
			Color.parseColor(text);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/**
	 * True for an IPv4 address in dotted form, four numbers 0..255, e.g. 192.168.1.20.
	 */
	public static boolean isValidIp(String text) {
		if (text == null)
			return false;
		// Limit -1 keeps trailing empty parts: "1.2.3.4." gives five parts and fails, where the
		// default split would drop the last part and accept it.
		String[] parts = text.split("\\.", -1);
		if (parts.length != 4)
			return false;
		for (String part : parts) {
			// At most three digits keeps parseInt in range; leading zeros pass, e.g. "010".
			if (part.length() == 0 || part.length() > 3)
				return false;
			for (int i = 0; i < part.length(); i++) {
				if (!Character.isDigit(part.charAt(i)))
					return false;
			}
			if (Integer.parseInt(part) > 255)
				return false;
		}
		return true;
	}

	/**
	 * One line per stack frame, each ending with "\r\n" like the log entries.
	 */
	public static String stackTraceToString(StackTraceElement[] stack) {
		StringBuilder sb = new StringBuilder();
		if (stack != null) {
			for (StackTraceElement element : stack) {
				sb.append("\tat ").append(element.toString()).append("\r\n");
			}
		}
		return sb.toString();
	}

	/**
	 * Two upper case hex digits per byte, separated by a blank, e.g. "0A FF 12".
	 */
	public static String toHex(byte[] data) {
		if (data == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0)
				sb.append(' ');
			// & 0xFF turns the signed byte into an int 0..255, e.g. (byte) -1 becomes 255 and
			// prints "FF".
			sb.append(String.format("%02X", data[i] & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * Turns a label into an id: letters and digits stay, every other character becomes '_',
	 * e.g. "Living Room Light" becomes "Living_Room_Light".
	 */
	public static String toIdentifier(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Non-ASCII letters such as "ü" count as letters and are kept.
			sb.append(Character.isLetterOrDigit(c) ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * Escapes the XML special characters &, < and > so the text can be written into an XML file.
	 */
	public static String escape(String text) {
		if (text == null)
			return null;
		// & is replaced first, so the & of the new entities is not escaped again: "<" becomes
		// "&lt;", not "&amp;lt;".
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
