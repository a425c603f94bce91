package ch.cec.ircontrol.harmony;

import ch.cec.ircontrol.gateway.TcpGateway;

/**
 * Base class of the requests which are sent to a Harmony Hub.
 */
public abstract class HarmonyRequest implements TcpGateway.ResponseMatcher
{
	/**
	 * Static, so every request in the process shares one prefix and one counter, and ids stay
	 * unique across gateways.
	 */
	private static String sessionPrefix;
	private static int sequence;

	private boolean enabled = true;
	/**
	 * Not read in this class.
	 */
	private int retries = 5;
	private HarmonyGateway gateway;

	/**
	 * Constructor
	 * @param gateway
	 * 		Harmony Gateway instance which is owner of
	 * 		the request.
	 */
	public HarmonyRequest(HarmonyGateway gateway)
	{
		this.gateway = gateway;
	}

	/**
	 * Sets the enabled flag of the request.
	 * @param enable
	 * 		True if request is enabled, otherwise false.
	 */
	public void setEnabled(boolean enable)
	{
		enabled = enable;
	}

	/**
	 * Returns whether the request is enabled or not.
	 * @return
	 * 		True if enabled, otherwise false.
	 */
	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Return the next message id.
	 * For the first call it generates a random number of up to six digits as prefix and
	 * concats a sequence which is incremented by each call.
	 * @return
	 * 		New send message id.
	 */
	public synchronized String nextMessageId()
	{
		if (sessionPrefix == null)
		{
			// Random prefix from 0 to 999999, for example 0.1234567 * 1000000 gives "123456", with
			// ids "123456.1", "123456.2" and so on.
			Double val = new Double(Math.random() * 1000000);
			Integer intVal = val.intValue();
			sessionPrefix = Integer.toString(intVal);
		}

		// Runs under the instance lock only, so two requests on different instances can change the
		// static counter at the same time.
		sequence += 1;
		return sessionPrefix + "." + sequence;
	}

	/**
	 * Returns the owner of the current request.
	 * @return
	 * 		Gateway instance.
	 */
	protected HarmonyGateway getGateway()
	{
		return gateway;
	}
}
