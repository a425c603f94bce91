/*
 * Registers the app with the Hue bridge to get an API username: a POST to "/api" with no user in
 * the path, after which getUsername reads the result. It is built without a device.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.util.JsonObject;

public class CreateUserRequest extends HueRequest {
    // create user / get key
    public CreateUserRequest(HueGateway gw) {
        super(gw, null);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api";
    }

    @Override
    public String getData() {
        JsonObject json = new JsonObject();
        // The gateway id is appended, so each registration is labelled by its gateway.
        json.putString("devicetype", "IRControl#" + getGateway().getGatewayId());
        return json.toJson();
    }

    public String getUsername() {
        // Call this only after a response has arrived, since root is used without a null check.
        // Returns null when no "success" entry is found.
        JsonObjectHolder root = this.getResponse();
        JsonNode resp = root.getChild(0);
        if (resp != null) {
            resp = resp.getChild(0);
        }
        JsonObjectNode node = findChildByName(resp, "success");
        if (node != null) {
            return node.getAttribute("username");
        }
        return null;
    }

}
