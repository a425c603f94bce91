/*
 * Root of a radio browse tree. The constructor reads the "radiotime" child of the given node and
 * adds a BrowseItem for each item of type link, skipping other types. It is always a directory and
 * has no title.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class RadioMenu extends Item {
  public RadioMenu(BluesoundSystem system, Item parent, Node n) {
    super(parent, n);
    Node radioTime = XmlUtils.findChild(n, "radiotime");

    for (Node child : XmlUtils.getChildren(radioTime, "item")) {
      if ("link".equals(XmlUtils.getAttribute(child, "type"))) {
        addChild(new BrowseItem(system, this, child));
      }
    }
  }

  @Override
  public ItemType getType() {
    return ItemType.DIRECTORY;
  }

  @Override
  public String getTitle() {
    return null;
  }
}
