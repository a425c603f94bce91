package ch.cec.ircontrol.gateway;

/**
 * Markierungsinterface.
 */
public interface GatewayTag {

	
}
