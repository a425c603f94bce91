/*
 * Lists every light on the bridge: a GET of the lights collection, after which getLights turns the
 * stored response into HueLight objects.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

import java.util.ArrayList;
import java.util.List;

public class GetLightsRequest extends HueRequest {
    public GetLightsRequest(HueGateway gw) {
        super(gw, null);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/api/" + getGateway().getUsername() + "/lights";
    }

    @Override
    public String getData() {
        return null;
    }

    /**
     * Each call builds new HueLight objects from the stored response, so two calls give separate
     * instances. It returns an empty array when there is no response or no first child.
     */
    public HueLight[] getLights() {
        List<HueLight> lights = new ArrayList<>();
        JsonObjectHolder response = getResponse();
        if (response!=null) {
            JsonNode node = response.getChild(0);
            if (node!=null) {
                // Only object children become lights, and each is tagged with this gateway's id
                // and connected before it is returned.
                for (JsonNode c: node.getChildren()) {
                    if (c instanceof JsonObjectNode) {
                        HueLight light = new HueLight((JsonObjectNode) c);
                        light.setParentGatewayId(this.getGateway().getGatewayId());
                        light.connect();
                        lights.add(light);
                    }
                }
            }
        }
        return lights.toArray(new HueLight[lights.size()]);
    }
}
