/*
 * Describes a gateway found on the network, which is passed to setInfo.
 */
package ch.cec.ircontrol.gateway;

public interface GatewayInfo {

	String getName();
	
	Object getModel();

	String formatName(String id);

}
