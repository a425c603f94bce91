/*
 * Lists every group on the bridge: a GET of the groups collection, after which getGroups turns the
 * stored response into HueGroup objects.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.Operation.HttpMethod;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

import java.util.ArrayList;
import java.util.List;

public class GetGroupsRequest extends HueRequest {
    public GetGroupsRequest(HueGateway gw) {
        super(gw, null);
    }

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return "/api/" + getGateway().getUsername() + "/groups";
    }

    @Override
    public String getData() {
        return null;
    }

    /**
     * Each call builds new HueGroup objects from the stored response, so two calls give separate
     * instances. It returns an empty array when there is no response or no first child.
     */
    public HueGroup[] getGroups() {
        List<HueGroup> groups = new ArrayList<>();
        JsonObjectHolder response = getResponse();
        if (response!=null) {
            JsonNode node = response.getChild(0);
            if (node!=null) {
                // Only object children become groups, and each is tagged with this gateway's id
                // and connected before it is returned.
                for (JsonNode c: node.getChildren()) {
                    if (c instanceof JsonObjectNode) {
                        HueGroup group = new HueGroup((JsonObjectNode) c);
                        group.setParentGatewayId(this.getGateway().getGatewayId());
                        group.connect();
                        groups.add(group);
                    }
                }
            }
        }
        return groups.toArray(new HueGroup[groups.size()]);
    }
}
