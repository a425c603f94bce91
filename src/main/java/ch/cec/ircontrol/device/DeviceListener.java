/*
 * Lets a device be renamed and exposes its gateway settings.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.gateway.GatewayInfo;

public interface DeviceListener {

	void setName(String name);

	GatewayInfo getSettings();

}
