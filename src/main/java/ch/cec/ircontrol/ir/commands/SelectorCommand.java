/*
 * Builds on, off and reset pulse sequences for a device identified by a 24-bit selector number,
 * and stores that selector as XML. Each command is a fixed header, then four-value bit patterns
 * built from two values, then a trailer, joined into a comma-separated string. On and off send a
 * one-bit marker, the selector encoded by encodeBits and a three-bit state block. Reset sends 24
 * zero bits in place of the marker and selector.
 */
package ch.cec.ircontrol.ir.commands;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import org.w3c.dom.Node;

public class SelectorCommand extends IrCommand {

    private static final Integer[] header = {0, 0, 5, 10976, 98, 67, 0, 3, 29};
    /**
     * Every bit pattern used by buildCommand is built from just these two values.
     */
    private static final Integer nibble15 = new Integer(15);
    private static final Integer nibble3 = new Integer(3);
    private static final Integer[] zeroSelectorBits = {nibble3, nibble3, nibble3, nibble15};
    private static final Integer[] oneSelectorBits = {nibble3, nibble15, nibble3, nibble3};
    private static final Integer[] selectorPadBits = {nibble3, nibble3, nibble15};
    private static final Integer[] selectorAllBits = {nibble3, nibble3, nibble3};
    private static final Integer[] trailer = {3, 112, 0};

    private String selector;

    /**
     * A new command gets a random selector seeded from the current time. nextInt(0x00ffffff)
     * yields 0 to 0xFFFFFE, which fits the 24 bits that buildCommand encodes.
     */
    public SelectorCommand() {
        Random rand = new Random(new Date().getTime());
        selector = Integer.toString(rand.nextInt(0x00ffffff));
    }

    public SelectorCommand(Node node) {
        // Reads the selector child element, the tag that toXml writes.
        selector = XmlUtils.getChildText(node, "selector");
    }

    private String joinCodes(ArrayList<Integer> codes) {
        StringBuffer result = new StringBuffer();
        for (Integer code : codes) {
            if (result.length() != 0) {
                result.append(",");
            }
            result.append(code);
        }
        return result.toString();
    }

    @Override
    protected Integer[] zeroBits() {
        return zeroSelectorBits;
    }

    @Override
    protected Integer[] oneBits() {
        return oneSelectorBits;
    }

    @Override
    public EditableItem getEditItem() {
        return new SelectorCommandEditor(this);
    }

    /**
     * The on block is zero, zero, one, while the off block below is three zeros.
     */
    private Integer[] selectorOnBits() {
        ArrayList<Integer> result = new ArrayList<>();
        appendValues(result, zeroSelectorBits);
        appendValues(result, zeroSelectorBits);
        appendValues(result, oneSelectorBits);
        return result.toArray(new Integer[result.size()]);
    }

    private Integer[] selectorOffBits() {
        ArrayList<Integer> result = new ArrayList<>();
        appendValues(result, zeroSelectorBits);
        appendValues(result, zeroSelectorBits);
        appendValues(result, zeroSelectorBits);
        return result.toArray(new Integer[result.size()]);
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    @Override
    public String buildCommand(String on_off_reset) {
        ArrayList<Integer> codes = new ArrayList<>();
        if ("on".equals(on_off_reset)) {
            appendValues(codes, header);
            appendValues(codes, oneSelectorBits);
            // Non-numeric or null selector text makes parseInt throw NumberFormatException.
            // Selector 1 becomes mask 0, which is 24 zero bits.
            appendValues(codes, encodeBits(Integer.parseInt(selector), 24));
            appendValues(codes, selectorOnBits());
            // Four further zero bits follow in every branch, giving 9 header + 4 marker + 96
            // selector + 12 state + 16 + 3 trailer = 140 values.
            appendArrays(codes, zeroSelectorBits, zeroSelectorBits, zeroSelectorBits, zeroSelectorBits);
            appendValues(codes, trailer);
        } else if ("off".equals(on_off_reset)) {
            appendValues(codes, header);
            appendValues(codes, oneSelectorBits);
            appendValues(codes, encodeBits(Integer.parseInt(selector), 24));
            appendValues(codes, selectorOffBits());
            appendArrays(codes, zeroSelectorBits, zeroSelectorBits, zeroSelectorBits, zeroSelectorBits);
            appendValues(codes, trailer);
        } else if ("reset".equals(on_off_reset)) {
            // Reset sends 24 zero bits where on and off send the marker and selector, then zero,
            // zero, one, zero, then four zeros. Its length is also 9 + 96 + 16 + 16 + 3 = 140.
            appendValues(codes, header);
            for (int i = 0; i < 24; i++) {
                appendValues(codes, zeroSelectorBits);
            }
            appendArrays(codes, zeroSelectorBits, zeroSelectorBits, oneSelectorBits, zeroSelectorBits);
            appendArrays(codes, zeroSelectorBits, zeroSelectorBits, zeroSelectorBits, zeroSelectorBits);
            appendValues(codes, trailer);
        }
        // Any other state string leaves the list empty and returns an empty string, whereas
        // GroupCommand returns null in that case.
        return joinCodes(codes);
    }

    @Override
    public String toXml(String indent) {
        String result = "";
        result += indent + "<selector>" + selector + "</selector>\n\r";
        return result;
    }
}
