/*
 * Reads an openHAB item over a GET request and turns its JSON state into a power state and
 * hue-style colour values. Colour items hold "hue,sat,bri" with hue in degrees 0–360 and the other
 * two in percent. formatName() rescales these to 0–65535 and 0–254. When a newly set connection
 * reports the item as on, sendHsvColor() turns those values into an "#rrggbb" colour event. The
 * other accessors read the label, the read-only flag and the option values from the same JSON
 * object.
 */
package ch.cec.ircontrol.openhab;

import android.graphics.Color;

import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonArrayNode;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.hue.PowerState;

import java.util.ArrayList;

public class ColorItem extends OpenHabRequest {

    private String itemName;

    public ColorItem(OpenHabGateway owner, OpenHabDevice parent, String itemName) {
        super(owner, parent);
        this.itemName = itemName;
    }

    @Override
    public String formatName(String name) {
        JsonObjectNode node = getConnection().getObject();
        if ("Color".equals(node.getAttribute("type"))) {
            String val = node.getAttribute("state");
            if (val != null) {
                // The parts are parsed as integers. For example, "180,50,100" gives hue
                // 180*65535/360 = 32767, sat 50*254/100 = 127 and bri 100*254/100 = 254.
                String[] parts = val.split("[,]");
                if (parts.length == 3) {
                    if ("hue".equals(name)) {
                        int hue = Integer.parseInt(parts[0]) * 65535 / 360;
                        return Integer.toString(hue);
                    }
                    if ("sat".equals(name)) {
                        int sat = Integer.parseInt(parts[1]) * 254 / 100;
                        return Integer.toString(sat);
                    }
                    if ("bri".equals(name)) {
                        int bri = Integer.parseInt(parts[2]) * 254 / 100;
                        return Integer.toString(bri);
                    }
                }
            }
        }
        return super.formatName(name);
    }

    @Override
    public void setConnection(JsonObjectHolder connection) {
        super.setConnection(connection);
        // Each new connection re-evaluates the model, so a colour event is fired only while the
        // brightness is above zero and an owner is set.
        if (PowerState.on.equals(getModel()) && (getOwner() != null)) {
            sendHsvColor();
        }
    }

    private void sendHsvColor() {
        // Reverses formatName's scaling into an HSV float triple (hue in degrees, sat and value
        // 0–1) and lets the Android Color class produce an RGB int.
        int color = Color.HSVToColor(new float[]{Integer.parseInt(formatName("hue")) * 360 / 65535f, Integer.parseInt(formatName("sat"))/254f, Integer.parseInt(formatName("bri"))/254f});
        int g = Color.green(color);
        int b = Color.blue(color);
        int r = Color.red(color);

        // Each channel is padded to two hex digits by prefixing "0" and keeping the last two
        // characters: 10 becomes "0a" and 255 becomes "0ff", which is cut to "ff".
        String bluePart = "0" + Integer.toHexString(b);
        bluePart = bluePart.substring(bluePart.length() - 2);
        String redPart = "0" + Integer.toHexString(r);
        redPart = redPart.substring(redPart.length() - 2);
        String greenPart = "0" + Integer.toHexString(g);
        greenPart = greenPart.substring(greenPart.length() - 2);
        String colorString = "#" + redPart + greenPart + bluePart;

        // The event carries the owner's gateway id, the name "color" and the string, for example
        // "#ff8000".
        EventDispatcher.fire(new Event(getOwner().getGatewayId(), "color", colorString));
    }

    @Override
    public Operation.HttpMethod getMethod() {
        return Operation.HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return getGateway().getRestPath() + "/items/" + itemName;
    }

    @Override
    public String getData() {
        return null;
    }

    @Override
    public Object getModel() {
        JsonObjectNode node = getConnection().getObject();
        if ("Color".equals(node.getAttribute("type"))) {
            String val = node.getAttribute("state");
            if (val != null) {
                String[] parts = val.split("[,]");
                if (parts.length == 3) {
                    // Colour items report on when the brightness part is above zero, otherwise
                    // off. Dimmer items return their raw state string instead.
                    int bri = Integer.parseInt(parts[2]);
                    if (bri > 0) {
                        return PowerState.on;
                    }
                    else {
                        return PowerState.off;
                    }
                }
            }
        }
        if ("Dimmer".equals(node.getAttribute("type"))) {
            return node.getAttribute("state");
        }
        return super.getModel();
    }

    public String getLabel() {
        // Falls back to the item type when the JSON has no label.
        String label = getConnection().getObject().getAttribute("label");
        if (label != null) {
            return label;
        }
        return getConnection().getObject().getAttribute("type");
    }

    public boolean isReadOnly() {
        JsonObjectNode item = getConnection().getObject();
        // Read-only only when a stateDescription exists and its readOnly attribute is "true".
        JsonObjectNode desc = item.getObjectByName("stateDescription");
        if (desc != null) {
            if (desc.getAttribute("readOnly").equals("true")) {
                return true;
            }
        }
        return false;
    }

    public String[] getOptions() {
        ArrayList<String> options = new ArrayList<String>();

        JsonObjectNode item = getConnection().getObject();
        JsonObjectNode desc = item.getObjectByName("stateDescription");
        if (desc != null) {
            JsonArrayNode node = desc.getArrayByName("options");
            // Keeps only object entries and takes their value attribute, in JSON order.
            for (JsonNode option : node.getChildren()) {
                if (option instanceof JsonObjectNode) {
                    String value = ((JsonObjectNode) option).getAttribute("value");
                    options.add(value);
                }
            }
        }

        return options.toArray(new String[options.size()]);
    }
}
