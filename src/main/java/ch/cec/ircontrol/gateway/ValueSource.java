package ch.cec.ircontrol.gateway;

/**
 * Interface to read values from gateways
 */
public interface ValueSource  {

	/**
	 * Read access to a gateway value: an active flag and a level that may be null.
	 */
	public boolean isActive();
	public Float getLevel();
}
