/*
 * Reads the result of the bridge's latest light search with a GET of the user's "/lights/new" path
 * and keeps its "lastscan" value.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public class GetNewLightsRequest extends HueRequest {
    private String lastScan;

    public GetNewLightsRequest(HueGateway gw) {
        super(gw, null);
    }

    @Override
    public void processResponse(JsonObjectHolder response) {
        super.processResponse(response);
        // lastScan stays null until a response arrives without error; such a response must hold a
        // top-level object, because it is used without a check.
        if (response!=null && this.getError() == null) {
            JsonObjectNode obj = response.getObject();
            lastScan = obj.getAttribute("lastscan");
        }
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/api/" + getGateway().getUsername() + "/lights/new";
    }

    @Override
    public String getData() {
        return null;
    }

    public String getLastScan() {
        return lastScan;
    }
}
