/*
 * SelectorCommand subtype with no behaviour of its own; it inherits selector handling and encoding
 * unchanged.
 */
package ch.cec.ircontrol.ir.commands;

import org.w3c.dom.Node;

public class SelectorCommandVariant extends SelectorCommand {



    public SelectorCommandVariant() {

    }

    public SelectorCommandVariant(Node node) {
        super(node);
    }
}
