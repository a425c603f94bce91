/*
 * Base for infrared commands that build a comma-separated pulse list. Subclasses supply a zero and
 * a one bit pattern, and encodeBits turns a number into a run of those patterns. The append
 * helpers flatten single values or whole arrays into a shared list.
 */
package ch.cec.ircontrol.ir.commands;

import ch.cec.ircontrol.controls.EditItemHolder;

import java.util.ArrayList;

public abstract class IrCommand implements EditItemHolder {

    protected void appendValues(ArrayList<Integer> codes, Integer... values) {
        for (Integer value : values) {
            codes.add(value);
        }
    }

    protected void appendArrays(ArrayList<Integer> codes, Integer[]... arrays) {
        for (Integer[] array : arrays) {
            for (Integer value : array) {
                codes.add(value);
            }
        }
    }

    /**
     * Encode binary value as coded signals
     */
    protected Integer[] encodeBits(int value, int bits) {
        ArrayList<Integer> result = new ArrayList<>();
        // Encodes value - 1 rather than value, lowest bit first. Value 5 gives mask 4 = 0100, so
        // bits 0 and 1 are zero, bit 2 is one and bit 3 is zero. Value 0 gives mask -1, which
        // makes every bit one.
        int mask = value - 1;
        for (int i = 0; i < bits; i++) {
            boolean bit = ((mask >> i) & 1) != 0;
            appendValues(result, bit ? oneBits() : zeroBits());
        }
        return result.toArray(new Integer[result.size()]);
    }

    protected abstract Integer[] zeroBits();

    protected abstract Integer[] oneBits();

    /**
     * Build command for on, off, reset
     */
    public abstract String buildCommand(String dimStateToString);

    public abstract String toXml(String indentation);

}
