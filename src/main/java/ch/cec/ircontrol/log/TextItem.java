/*
 * Heading item whose title comes from the node's "text" attribute, then from its parent node's,
 * then from an optional default given by the caller. getType returns null, so it is neither a
 * directory nor an element.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class TextItem extends Item {
  private String text;

  public TextItem(Item parent, Node n) {
    super(parent, n);
    text = XmlUtils.getAttribute(n, "text");
    if (text == null) {
      text = XmlUtils.getAttribute(n.getParentNode(), "text");
    }
  }

  public TextItem(Item parent, Node n, String defAttr) {
    this(parent, n);
    if (text == null || text.length() == 0) {
      text = defAttr;
    }
  }

  @Override
  public ItemType getType() {
    return null;
  }

  @Override
  public String getTitle() {
    return text;
  }
}
