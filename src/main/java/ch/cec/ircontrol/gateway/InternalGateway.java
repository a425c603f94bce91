package ch.cec.ircontrol.gateway;

/**
 * Marks a gateway the app creates and uses for itself, such as the UPnP discovery: it is kept in
 * the store but not shown in the user's list of gateways.
 */
public interface InternalGateway {
}
