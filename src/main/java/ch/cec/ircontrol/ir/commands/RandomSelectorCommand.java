/*
 * SelectorCommand subtype with no behaviour of its own; its no-argument constructor still receives
 * a random selector from SelectorCommand's constructor.
 */
package ch.cec.ircontrol.ir.commands;

import org.w3c.dom.Node;

public class RandomSelectorCommand extends SelectorCommand {



    public RandomSelectorCommand() {

    }

    public RandomSelectorCommand(Node node) {
        super(node);
    }
}
