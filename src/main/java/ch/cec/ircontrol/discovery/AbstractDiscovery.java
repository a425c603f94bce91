/*
 * Routes the generic createDevice call to createDevice2, so subclasses build a NetworkGateway
 * while callers still receive a Gateway.
 */
package ch.cec.ircontrol.discovery;

import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.NetworkGateway;

public abstract class AbstractDiscovery extends DiscoveryService {

	public abstract NetworkGateway createDevice2(DiscoveredDevice device);

	@Override
	public Gateway createDevice(DiscoveredDevice device) {
		return createDevice2(device);
	}

}
