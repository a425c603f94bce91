/*
 * Base for openHAB REST requests. It binds each operation to its gateway, which supplies the rest
 * path, and to an optional owning device.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public abstract class OpenHabRequest extends Operation implements GatewayInfo {

	private OpenHabGateway gateway;
	private OpenHabDevice owner;
	
	public OpenHabRequest(OpenHabGateway gateway, OpenHabDevice owner) {
		this.gateway = gateway;
		this.owner = owner;
	}

	@Override
	public String formatName(String name) {
		return null;
	}

	/**
	 * Reads one attribute of the top-level JSON object of the response. It returns null when there
	 * is no connection or no object.
	 */
	public String getThingProperty(String name) {
		if (getConnection() != null){
			JsonObjectNode info = getConnection().getObject();
			if (info != null){
				return info.getAttribute(name);				
			}
		}
		return null;
	}

	@Override
	public Object getModel() {
		return null;
	}

	public OpenHabGateway getGateway() {
		return gateway;
	}
	

	public OpenHabDevice getOwner() {
		return owner;
	}
}
