/*
 * Removes one light from the Hue bridge with a bodyless DELETE to its path; the device must be a
 * HueLight whose getId() gives its bridge id.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;

public class DeleteLightRequest extends HueRequest {
    public DeleteLightRequest(HueGateway gw, HueLight device) {
        super(gw, device);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public String getPath() {
        return "/api/" + getGateway().getUsername() + "/lights/" + ((HueLight) getDevice()).getId();
    }

    @Override
    public String getData() {
        return null;
    }
}
