/*
 * Builds the on and off pulse sequences for a device addressed by a letter A-P and a number 1-16,
 * and stores that address as codeA and codeB XML. buildCommand concatenates a fixed preamble, then
 * the letter and the number, each encoded by the inherited encodeBits using this class's two
 * four-value bit patterns. A state-specific tail and a trailer follow, and everything is joined
 * into a comma-separated string.
 */
package ch.cec.ircontrol.ir.commands;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class GroupCommand extends IrCommand {

    /**
     * highPulse and lowPulse are the only two values used in the bit patterns below, and each bit
     * takes four values.
     */
    private static final Integer highPulse = new Integer(12);
    private static final Integer lowPulse = new Integer(4);
    private static final Integer[] preamble = {0, 0, 6, 11125, 89, 26, 0};
    /**
     * onBits also serves as the zero-bit pattern and groupBits as the one-bit pattern for
     * encodeBits.
     */
    private static final Integer[] onBits = {lowPulse, highPulse, lowPulse, highPulse};
    private static final Integer[] groupBits = {lowPulse, highPulse, highPulse, lowPulse};

    private static final Integer[] trailer = {1, 125, 0};

    /**
     * A - P
     */
    private String codeLetter;
    /**
     * 1 - 16
     */
    private String codeNumber;

    public GroupCommand() {

    }

    /**
     * Reads the address from the codeA and codeB child elements, the same tags toXml writes.
     */
    public GroupCommand(Node node) {
        codeLetter = XmlUtils.getChildText(node, "codeA");
        codeNumber = XmlUtils.getChildText(node, "codeB");
    }

    /**
     * Puts a comma before every value except the first, so an empty list gives an empty string.
     */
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

    private Integer[] letterCode(char letter) {
        // 'A' gives 1 and 'P' gives 16, and encodeBits then subtracts one. So 'C' (3) becomes mask
        // 2 and encodes, lowest bit first, as zero, one, zero, zero.
        int letterIndex = letter - 'A' + 1;
        return encodeBits(letterIndex, 4);
    }

    private Integer[] onCode() {
        ArrayList<Integer> result = new ArrayList<>();
        // On ends with two group-bit blocks, while off ends with a group block followed by an on
        // block. This eight-value tail is the only difference between the two commands.
        appendArrays(result, groupBits, groupBits);
        return result.toArray(new Integer[result.size()]);
    }

    private Integer[] offCode() {
        ArrayList<Integer> result = new ArrayList<>();
        appendArrays(result, groupBits, onBits);
        return result.toArray(new Integer[result.size()]);
    }

    @Override
    protected Integer[] zeroBits() {
        return onBits;
    }

    @Override
    protected Integer[] oneBits() {
        return groupBits;
    }

    @Override
    public EditableItem getEditItem() {
        return new GroupCommandEditor(this);
    }

    public String getCodeLetter() {
        return codeLetter;
    }

    public void setCodeLetter(String codeLetter) {
        this.codeLetter = codeLetter;
    }

    public String getCodeNumber() {
        return codeNumber;
    }

    public void setCodeNumber(String codeNumber) {
        this.codeNumber = codeNumber;
    }

    @Override
    public String buildCommand(String on_off_reset) {
        Integer[] bits;
        ArrayList<Integer> codes = new ArrayList<>();
        // A missing letter or number, or a state other than on or off such as reset, yields null.
        // An empty letter makes charAt(0) throw, and a non-numeric number makes parseInt throw
        // NumberFormatException.
        if (codeLetter == null) return null;
        if (codeNumber == null) return null;
        if ("on".equals(on_off_reset)) {
            appendValues(codes, preamble);
            appendValues(codes, letterCode(codeLetter.charAt(0)));
            appendValues(codes, encodeBits(Integer.parseInt(codeNumber), 4));
            appendValues(codes, onBits);
            appendValues(codes, groupBits);
            bits = onCode();
        } else if ("off".equals(on_off_reset)) {
            appendValues(codes, preamble);
            appendValues(codes, letterCode(codeLetter.charAt(0)));
            appendValues(codes, encodeBits(Integer.parseInt(codeNumber), 4));
            appendValues(codes, onBits);
            appendValues(codes, groupBits);
            bits = offCode();
        } else {
            return null;
        }
        // Both branches produce 7 + 16 + 16 + 8 + 8 + 3 = 58 values.
        appendValues(codes, bits);
        appendValues(codes, trailer);
        return joinCodes(codes);
    }

    @Override
    public String toXml(String indent) {
        String result = "";
        // Unset fields are written as the text null by string concatenation.
        result += indent + "<codeA>" + codeLetter + "</codeA>\n\r";
        result += indent + "<codeB>" + codeNumber + "</codeB>\n\r";
        return result;
    }
}
