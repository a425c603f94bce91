/*
 * Settings editor for a RestGateway, built on the generic network settings view.
 */
package ch.cec.ircontrol.gateway;

public class RestGatewaySettings extends NetworkSettingsView {

	public RestGatewaySettings(RestGateway gateway) {
		super(gateway);
	}

}
