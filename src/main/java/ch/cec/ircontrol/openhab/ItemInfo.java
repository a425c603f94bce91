/*
 * Holds one channel entry from openHAB JSON: its ids, channel type, item type, kind and the names
 * of its linked items.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.harmony.json.JsonArrayNode;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.harmony.json.JsonStringNode;

import java.util.ArrayList;

public class ItemInfo {

    private String uid;
    private String itemId;
    private String channelTypeUid;
    private String itemType;
    private String kind;
    private ArrayList<String> linkedItemNames = new ArrayList<String>();

    public ItemInfo(JsonObjectNode node) {
        uid = node.getAttribute("uid");
        itemId = node.getAttribute("id");
        channelTypeUid = node.getAttribute("channelTypeUid");
        itemType = node.getAttribute("itemType");
        kind = node.getAttribute("kind");
        // A missing linkedItems array leaves the list empty, and entries that are not strings are
        // skipped.
        JsonArrayNode array = node.getArrayByName("linkedItems");
        if (array != null) {
            for (JsonNode item : array.getChildren()) {
                if (item instanceof JsonStringNode) {
                    linkedItemNames.add(((JsonStringNode)item).getValue());
                }
            }
        }
    }

    public String getItemType() {
        return itemType;
    }

    public String[] getLinkedItemNames() {
        // Each call returns a new array, so changing it does not affect this object.
        return linkedItemNames.toArray(new String[linkedItemNames.size()]);
    }
}
