/*
 * Accepts an edit only if the resulting text is empty or up to five digits worth at most 65535.
 */
package ch.cec.ircontrol.controls;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only a port number through: digits with a value of at most 65535.
 */
public class PortFilter implements InputFilter {

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text after the edit, e.g. "6553" plus a typed "6" gives "65536", which is dropped by
        // returning ""; returning null keeps the edit.
        String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end) + dest.subSequence(dend, dest.length());
        if (result.length() == 0) {
            return null;
        }
        // The length check first keeps parseInt from overflowing.
        if (result.length() > 5) {
            return "";
        }
        for (int i = 0; i < result.length(); i++) {
            if (!Character.isDigit(result.charAt(i))) {
                return "";
            }
        }
        return Integer.parseInt(result) <= 65535 ? null : "";
    }
}
