/*
 * Network settings form for a UdpGateway, using the inherited view unchanged.
 */
package ch.cec.ircontrol.gateway;

public class UdpGatewayEditor extends NetworkSettingsView {
	@SuppressWarnings("unused")
	private UdpGateway gateway2;

	public UdpGatewayEditor(UdpGateway gateway) {
		super(gateway);
		gateway2=gateway;
	}

}
