/*
 * Deletes one group from the Hue bridge with a bodyless DELETE to its path under the gateway's
 * user; the device must be a HueGroup whose bridge id is set.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;

public class DeleteGroupRequest extends HueRequest {
    public DeleteGroupRequest(HueGateway gw, HueGroup device) {
        super(gw, device);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.DELETE;
    }

    @Override
    public String getPath() {
        HueGroup group = (HueGroup) getDevice();
        return "/api/" + getGateway().getUsername() + "/groups/" + group.getId();
    }

    @Override
    public String getData() {
        return null;
    }
}
