/*
 * Asks the bridge to start a search for new lights with a bodyless POST to the lights collection;
 * GetNewLightsRequest reads what the search found.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;

public class SearchLightsRequest extends HueRequest {
    public SearchLightsRequest(HueGateway gw) {
        super(gw, null);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.POST;
    }

    @Override
    public String getPath() {
        return "/api/" + getGateway().getUsername() + "/lights";
    }

    @Override
    public String getData() {

        return null;
    }
}
