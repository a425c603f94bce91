package ch.cec.ircontrol.event;

/**
 * The central interface for exposing System or Device properties.
 */
public interface PropertyProvider {

	/**
	 * Describes the properties this provider can emit in events.
	 */
	public PropertyDescriptor[] getProperties();
	
}
