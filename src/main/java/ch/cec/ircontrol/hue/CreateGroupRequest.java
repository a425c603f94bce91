/*
 * Creates a new light group on the Hue bridge and adopts the id the bridge assigns to it.
 * getMethod and getPath give a POST to the groups collection of the gateway's user. getData
 * serialises the group's name, type, room class and member light ids, and processResponse writes
 * the returned id back onto the device. The device must be a HueGroup, because the response step
 * casts it without a check.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.JsonArray;
import ch.cec.ircontrol.util.JsonObject;

public class CreateGroupRequest extends HueRequest {
    public CreateGroupRequest(HueGateway gw, HueDevice2 device) {
        super(gw, device);
    }

    @Override
    public void processResponse(JsonObjectHolder response) {
        // The base class handles the response first, and the new id is only read when it recorded
        // no error.
        super.processResponse(response);
        if (this.getError() == null) {
            // Takes the first child three levels deep to reach the entry named "success"; if any
            // level is missing, processing stops and the ids stay unchanged.
            JsonNode node = response.getChild(0);
            if (node==null) return;
            node = node.getChild(0);
            if (node==null) return;
            node = node.getChild(0);
            if (node instanceof JsonObjectNode) {
                JsonObjectNode jo = (JsonObjectNode) node;
                if ("success".equals(jo.getName())) {
                    String id = jo.getAttribute("id");
                    Log.logDebug("ID of new created group " + getDevice().getName() + ": " + id, LogCategory.GATEWAYCOMM);
                    // The one bridge id becomes the device id, the unique id and the group id, so
                    // later requests that build paths from getId() address this group.
                    this.getDevice().setDeviceId(id);
                    this.getDevice().setUniqueId(id);
                    HueGroup group = (HueGroup) this.getDevice();
                    group.setId(id);
                }
            }
        }
    }
    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        HueDevice2 device = getDevice();
        return "/api/" + getGateway().getUsername() + "/groups";
    }

    @Override
    public String getData() {
        JsonObject json = new JsonObject();
        HueDevice2 device = getDevice();
        if (device instanceof HueGroup) {
            HueGroup group = (HueGroup) device;
            json.putString("name", group.getName());
            json.putString("type", group.getType());
            // Only groups of type "Room" carry a class attribute.
            if ("Room".equals(group.getType())) {
                json.putString("class", group.getGroupClass());
            }
            JsonArray lights = new JsonArray();
            HueLight[] hueLights = group.getLights();
            for (HueLight hl: hueLights) {
                lights.add(hl.getId());
            }
            json.putArray("lights", lights);
        }
        return json.toJson();
    }
}
