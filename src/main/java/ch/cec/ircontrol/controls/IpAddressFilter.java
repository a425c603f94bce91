package ch.cec.ircontrol.controls;

import android.text.InputFilter;
import android.text.Spanned;

import ch.cec.ircontrol.util.StringUtils;

/**
 * Lets only input through that can still become an IPv4 address: up to four numbers 0..255
 * separated by dots, e.g. "192.168.1." while typing.
 */
public class IpAddressFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the text the field would hold after the edit: dest before dstart, then the new
        // input, then dest after dend.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        // Null keeps the input; "" rejects the edit and leaves the field as it was.
        return isPartialIpAddress(result) ? null : "";
    }

    /**
     * True for a complete IPv4 address in dotted form, e.g. 192.168.1.20.
     */
    public static boolean isIpAddress(String text) {
        return StringUtils.isValidIp(text);
    }

    private static boolean isPartialIpAddress(String text) {
        if (text.length() == 0) {
            return true;
        }
        // Limit -1 keeps empty trailing parts, so "192.168." splits into three parts with an empty
        // last one.
        String[] parts = text.split("\\.", -1);
        if (parts.length > 4) {
            return false;
        }
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            // Only the group being typed, after the last dot, may still be empty.
            if (part.length() == 0) {
                if (i < parts.length - 1) {
                    return false;
                }
                continue;
            }
            if (part.length() > 3) {
                return false;
            }
            for (int c = 0; c < part.length(); c++) {
                if (!Character.isDigit(part.charAt(c))) {
                    return false;
                }
            }
            // A part has at most three digits here, so parseInt cannot overflow; e.g. "256" is
            // rejected.
            if (Integer.parseInt(part) > 255) {
                return false;
            }
        }
        return true;
    }
}
