package ch.cec.ircontrol.util;

import java.util.ArrayList;

/**
 * A very limited Json object array, that contains strings only
 */

public class JsonArray {

  ArrayList<String> items = new ArrayList<>();

  /**
   * Items are joined with "\n\r," and wrapped in brackets; an empty array gives "[\n\r\n\r]".
   */
  public String toJson() {
    String json = "";
    for (String item : items) {
      if (json.length() > 0) {
        json = json + "\n\r" + ",";
      }
      json = json + item;
    }
    return "[\n\r" + json + "\n\r]";
  }

  public void add(String value) {
    // Values are quoted without any escaping, so a quote inside the value breaks the output.
    items.add("\"" + value + "\"");
  }

}
