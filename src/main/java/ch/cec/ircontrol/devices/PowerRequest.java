package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.Operation;
import ch.cec.ircontrol.gateway.RestGateway;

/**
 * REST request to a myStrom bulb. It is also the bulb's state as GatewayInfo: the model is the
 * power state, formatName gives the named light value (hue, sat, bri).
 */
public abstract class PowerRequest extends Operation implements GatewayInfo {

	private RestGateway gateway;

	public PowerRequest(RestGateway gateway) {
		this.gateway = gateway;
	}

	/**
	 * The key of the bulb's object in the device API: its MAC address without separators.
	 */
	public String getObjectKey() {
		String mac = gateway.getMacAddress();
		if (mac == null) {
			return null;
		}
		// Colon-separated and dash-separated forms give the same key. For example,
		// "aa:bb:cc:dd:ee:ff" becomes "AABBCCDDEEFF".
		return mac.replace(":", "").replace("-", "").toUpperCase();
	}
}
