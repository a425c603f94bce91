/*
 * Describes a bodiless GET request for one openHAB item, addressed as "<rest
 * path>/items/<itemName>" on the owning gateway.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.gateway.Operation;

public class ItemGetRequest extends OpenHabRequest {

    private String itemName;

    public ItemGetRequest(OpenHabGateway owner, OpenHabDevice device, String itemName) {
        super(owner, device);
        this.itemName = itemName;
    }

    @Override
    public Operation.HttpMethod getMethod() {
        return Operation.HttpMethod.GET;
    }

    @Override
    public String getPath() {
        return getGateway().getRestPath() + "/items/" + itemName;
    }

    @Override
    public String getData() {
        return null;
    }
}
