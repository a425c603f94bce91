package ch.cec.ircontrol.controls;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only input through that can still become a MAC address: six pairs of hex digits separated
 * by ':' or '-', e.g. "00:1a:2b:" while typing.
 */
public class MacAddressFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // This is the text the field would hold after the edit.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        return isPartialMacAddress(result) ? null : "";
    }

    /**
     * True for a complete MAC address, e.g. 00:1a:2b:3c:4d:5e or 00-1A-2B-3C-4D-5E.
     */
    public static boolean isMacAddress(String text) {
        return text != null && text.matches("[0-9A-Fa-f]{2}([:-][0-9A-Fa-f]{2}){5}");
    }

    private static boolean isPartialMacAddress(String text) {
        // 17 = six pairs and five separators. E.g. "00:1a:2" passes while typing, but "00:1a:2b3"
        // does not.
        return text.length() <= 17 && text.matches("([0-9A-Fa-f]{2}[:-]){0,5}[0-9A-Fa-f]{0,2}");
    }
}
