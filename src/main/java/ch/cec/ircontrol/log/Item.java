/*
 * Base node of a browsable tree. Each item keeps its parent, an ordered child list and, when built
 * from an XML node, a copy of that node's attributes. Subclasses decide whether they are a
 * directory or an element and may fill their children lazily.
 */
package ch.cec.ircontrol.log;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public abstract class Item {
  public enum ItemType {
    DIRECTORY,
    ELEMENT
  }

  private HashMap<String, String> attributes = new HashMap<String, String>();
  private ArrayList<Item> children = new ArrayList<Item>();
  private Item parent;

  public Item(Item parent) {
    this.parent = parent;
  }

  /**
   * Copies every attribute name and value of n. A node without an attribute map leaves the map
   * empty.
   */
  public Item(Item parent, Node n) {
    this.parent = parent;
    NamedNodeMap nodeAttributes = n.getAttributes();
    if (nodeAttributes != null) {
      for (int i = 0; i < nodeAttributes.getLength(); i++) {
        Node attr = nodeAttributes.item(i);
        attributes.put(attr.getNodeName(), attr.getNodeValue());
      }
    }
  }

  public abstract ItemType getType();

  public String getAttribute(String key) {
    return attributes.get(key);
  }

  public void addChild(Item item) {
    children.add(item);
  }

  public abstract String getTitle();

  public String getImageUrl() {
    return null;
  }

  public Item getParent() {
    return parent;
  }

  /**
   * Returns a new array, so callers cannot change the child list through it.
   */
  public Item[] getChildren() {
    return children.toArray(new Item[children.size()]);
  }
}
