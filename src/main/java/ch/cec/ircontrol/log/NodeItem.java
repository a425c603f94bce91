/*
 * Abstract Item subclass that adds no members; both constructors pass straight through to Item.
 */
package ch.cec.ircontrol.log;

import org.w3c.dom.Node;

public abstract class NodeItem extends Item {
  public NodeItem(Item parent) {
    super(parent);
  }

  public NodeItem(Item parent, Node n) {
    super(parent, n);
  }
}
