/*
 * Editor for a SonyIrGateway, also keeping the gateway in its own field.
 */
package ch.cec.ircontrol.gateway;

public class SonyIrGatewayEditor extends GatewayEditor {

	private SonyIrGateway gateway;
	
	public SonyIrGatewayEditor( SonyIrGateway gateway )
	{
		super( gateway );
		this.gateway = gateway;
	}

}
