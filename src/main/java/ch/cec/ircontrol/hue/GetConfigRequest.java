/*
 * Fetches the bridge configuration with a GET on the user's config path and keeps three of its
 * values.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

import java.util.HashMap;

public class GetConfigRequest extends HueRequest {

    /**
     * Holds the keys "name", "modelid" and "apiversion", filled by processResponse; it stays empty
     * until a response with a top-level object arrives.
     */
    private HashMap<String, String> configValues = new HashMap<>();

    public GetConfigRequest(HueGateway gw) {
        super(gw, null);
    }

    @Override
    public void processResponse(JsonObjectHolder response) {
        super.processResponse(response);
        // Only the presence of a response and its object is checked, not getError(), so the values
        // are stored whenever an object is present.
        if (response!=null) {
            JsonObjectNode conf = response.getObject();
            if (conf!=null) {
                this.configValues.put("name", conf.getAttribute("name"));
                this.configValues.put("modelid", conf.getAttribute("modelid"));
                this.configValues.put("apiversion", conf.getAttribute("apiversion"));
            }
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/api/" + getGateway().getUsername() + "/config";
    }

    @Override
    public String getData() {
        return null;
    }

}
