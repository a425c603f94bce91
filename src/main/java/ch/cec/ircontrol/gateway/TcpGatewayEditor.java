/*
 * Network settings form for a TcpGateway, using the inherited view unchanged.
 */
package ch.cec.ircontrol.gateway;

public class TcpGatewayEditor extends NetworkSettingsView {
	@SuppressWarnings("unused")
	private TcpGateway gateway4;

	public TcpGatewayEditor(TcpGateway gateway) {
		super(gateway);
		gateway4=gateway;
	}

}
