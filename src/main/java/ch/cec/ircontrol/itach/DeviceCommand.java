package ch.cec.ircontrol.itach;

/**
 * Base class for commands sent to the iTach module.
 *
 */
public abstract class DeviceCommand
{
	private String error;
	
	/**
	 * Returns the command string to send.
	 * @return the command string to send
	 */
	public abstract String getCommand();

	/**
	 * Stores replies that report an error.
	 * @param reply Reply received for the command.
	 */
	public void handleResponse(String reply)
	{
		// Only replies starting with "ERR" or "unknowncommand" count as errors; all other replies
		// are ignored.
		if (reply != null && (reply.startsWith("ERR") || reply.startsWith("unknowncommand"))) //$NON-NLS-1$ //$NON-NLS-2$
		{
			error = reply;
		}
	}
	
	/**
	 * Returns an error message when a command
	 * fails.
	 * @return The error message when the command fails, 
	 * <code>null</code> otherwise.
	 */
	public String getError()
	{
		return(error);
	}
	
	/**
	 * Determines if the command is complete.
	 * @return <code>true</code> if the command is complete,
	 * <code>false</code> otherwise.
	 */
	public boolean isComplete()
	{
		// False by default; subclasses return true when one reply finishes them.
		return(false);
	}
}
