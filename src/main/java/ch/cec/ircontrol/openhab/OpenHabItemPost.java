/*
 * Request that POSTs a value to one openHAB item. The body is the command text unless setValue
 * replaces it.
 */
package ch.cec.ircontrol.openhab;

public class OpenHabItemPost extends OpenHabRequest{

	private String itemName;
	private String value;
	
	public OpenHabItemPost(OpenHabGateway gateway, OpenHabDevice owner, String itemName, String value){
		super(gateway, owner);
		this.itemName = itemName;
		this.value = value;
	}
	
	@Override
	public HttpMethod getMethod() {
		return HttpMethod.POST;
	}

	@Override
	public String getPath() {
		// With the default prefix and item "Kitchen_Light", this gives
		// "/rest/items/Kitchen_Light".
		return getGateway().getRestPath() + "/items/" + itemName;
	}

	@Override
	public String getData() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
