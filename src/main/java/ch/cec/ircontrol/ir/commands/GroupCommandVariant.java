/*
 * GroupCommand subtype that adds no behaviour and inherits all encoding and XML handling
 * unchanged.
 */
package ch.cec.ircontrol.ir.commands;

import org.w3c.dom.Node;

public class GroupCommandVariant extends GroupCommand {


    public GroupCommandVariant() {
    }

    public GroupCommandVariant(Node node) {
        super(node);
    }
}
