/*
 * A directory in a radio browse tree whose children are fetched lazily. The first getType call
 * sends a browse request for this item's URL through the system's default gateway. It then turns
 * the returned XML into heading, playable and further browse items. Nested BrowseItems fetch only
 * when their own getType is called, so the tree grows one level per visit.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.commands.ValueResponse;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class BrowseItem extends NodeItem {
  /**
   * Response of the browse request, null until a fetch returns. Once it is set, later getType
   * calls skip the fetch and add no more children.
   */
  private Document document;
  private BluesoundSystem system;

  public BrowseItem(BluesoundSystem system, Item parent, Node n) {
    super(parent, n);
    this.system = system;
  }

  @Override
  public ItemType getType() {
    if (document != null) {
      return ItemType.DIRECTORY;
    } else {
      try {
        if (document == null) {
          ValueResponse response = new ValueResponse("RadioBrowse");
          response.putParam("url", getAttribute("URL"));
          system.getDefaultGateway().accept(response);
          document = response.getDocument();
        }

        Node node = XmlUtils.findChild(document, "radiotime");
        if (node != null) {
          // When the result is grouped into category children, each category gets its own heading
          // and item list. Otherwise the radiotime node is handled as one group.
          if (XmlUtils.hasChildOfClass(node, "category", String.class)) {
            Node[] data = XmlUtils.getChildren(node, "category");
            for (Node n : data) {
              addNodes(n);
            }
          } else {
            addNodes(node);
          }
        }
      } catch (Exception exc) {
        exc.printStackTrace();
      }
      return ItemType.DIRECTORY;
    }
  }

  /**
   * Adds a heading item first, then one child per item element. Type "audio" becomes an AudioItem
   * and "link" becomes a BrowseItem; any other type is skipped.
   */
  protected void addNodes(Node node) {
    addChild(new TextItem(this, node, getAttribute("text")));
    for (Node n : XmlUtils.getChildren(node, "item")) {
      Item item = null;
      String type = XmlUtils.getAttribute(n, "type");
      if ("audio".equals(type)) {
        item = new AudioItem(system, this, n);
      } else {
        if ("link".equals(type)) {
          item = new BrowseItem(system, this, n);
        }
      }
      if (item != null) {
        addChild(item);
      }
    }
  }

  @Override
  public String getTitle() {
    return getAttribute("text");
  }
}
