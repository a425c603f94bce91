/*
 * Builds flat JSON text by storing each value already encoded as JSON under its key, then joining
 * the entries as a braced object in toJson or as key="value" pairs in toAttributes.
 */
package ch.cec.ircontrol.util;

import java.util.HashMap;

/**
 * Limited set of simple values and embedded objects for Json format implementation without dependencies
 */
public class JsonObject {

  /**
   * Output order follows HashMap iteration, not insertion order; putting the same name again
   * replaces the earlier value.
   */
  private HashMap<String, String> map = new HashMap<String, String>();

  public String toJson() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("{");
    boolean first = true;
    for (String key : map.keySet()) {
      String value = map.get(key);
      // A comma goes before every entry except the first, so an empty map yields {}.
      if (first == false) {
        buffer.append(",");
      }
      buffer.append("\"");
      buffer.append(key);
      buffer.append("\": ");
      buffer.append(value);
      first = false;
    }
    return buffer.append("}").toString();
  }

  public void putInt(String name, int value) {
    map.put(name, Integer.toString(value));
  }

  public void putArray(String name, JsonArray value) {
    // The array is rendered now, so items added to it later do not appear in this object.
    map.put(name, value.toJson());
  }

  public void putObject(String name, JsonObject value) {
    map.put(name, value.toJson());
  }

  public void putString(String name, String value) {
    map.put(name, "\"" + value + "\"");
  }

  public void putBoolean(String name, boolean value) {
    String boolVal = (value) ? "true" : "false";
    map.put(name, boolVal);
  }

  public String toAttributes() {

    StringBuffer buffer = new StringBuffer();
    boolean first = true;
    for (String key : map.keySet()) {
      String value = map.get(key);
      if (first == false) {
        buffer.append(", ");
      }
      buffer.append(key);
      buffer.append("=\"");
      buffer.append(value);
      buffer.append("\"");
      first = false;
    }
    return buffer.toString();
  }

}
