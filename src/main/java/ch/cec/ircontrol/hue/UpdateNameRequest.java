/*
 * Renames a light or group on the bridge with a PUT to its own URL. For a group, the body also
 * carries the member light ids and, for rooms, the class, so the membership is sent with every
 * rename.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.util.JsonArray;
import ch.cec.ircontrol.util.JsonObject;

public class UpdateNameRequest extends HueRequest {
    public UpdateNameRequest(HueGateway gw, HueDevice2 device) {
        super(gw, device);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.PUT;
    }

    @Override
    public String getPath() {
        HueDevice2 device = getDevice();
        if (device instanceof HueLight) {
            return "/api/" + getGateway().getUsername() + "/lights/" + ((HueLight) device).getId();
        }
        if (device instanceof HueGroup) {
            return "/api/" + getGateway().getUsername() + "/groups/" + ((HueGroup) device).getId();
        }
        // A device that is neither a light nor a group gets the path "unknown".
        return "unknown";
    }

    @Override
    public String getData() {
        JsonObject json = new JsonObject();
        Device2 device = getDevice();
        if (device instanceof HueLight) {
            json.putString("name", device.getName());
        } else if (device instanceof HueGroup) {
            HueGroup group = (HueGroup) device;
            json.putString("name", group.getName());
            // Unlike group creation, no type is sent here.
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
