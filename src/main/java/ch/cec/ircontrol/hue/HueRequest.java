/*
 * Base for requests sent through a HueGateway, optionally for one device, reading the bridge's
 * reply from the connection that Operation provides. Subclasses supply getAttribute and getResult;
 * the GatewayInfo accessors getParameter, formatName and getModel route to them.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.harmony.json.JsonNode;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;

public abstract class HueRequest extends Operation implements GatewayInfo {

	private HueGateway gateway;
	private HueDevice2 device;

	public HueRequest(HueGateway gateway, HueDevice2 device) {
		this.gateway = gateway;
		this.device  = device;
	}

	/**
	 * Returns the first object child whose name equals the given one; a null node or no match
	 * gives null.
	 */
	public JsonObjectNode findChildByName(JsonNode configNode, String username) {
		if (configNode != null) {
			for (JsonNode child : configNode.getChildren()) {
				if (child instanceof JsonObjectNode) {
					JsonObjectNode config = (JsonObjectNode) child;
					if (config.getName() != null && config.getName().equals(username)) {
						return config;
					}
				}			
			}
		}
		return null;
	}

	@Override
	public String getParameter(String name) {
		return getAttribute(name);
	}

	/**
	 * One attribute of the reply; null here, read by the requests whose reply has attributes.
	 */
	public String getAttribute(String name) {
		return null;
	}

	@Override
	public String formatName(String name) {
		return getParameter(name);
	}

	@Override
	public Object getModel() {
		return getResult();
	}

	@Override
	public Object getResult() {
		return null;
	}

	@Override
	public String getErrorDescription() {
		// Without a connection the request counts as failed.
		if (getConnection() == null) {
			return "Unknown Error";
		}
		// The error object is searched two levels down, among the children of the reply's first
		// child's first child; a missing level gives null, which callers treat as success.
		JsonNode config = getConnection().getChild(0);
		config = config != null ? config.getChild(0) : null;
		JsonObjectNode error = findChildByName(config, "error");
		if (error != null) {
			return error.getAttribute("description");		
		}
		return null;
	}

	
	public HueGateway getGateway() {
		return gateway;
	}

	public HueDevice2 getDevice() {
		return device;
	}
}
