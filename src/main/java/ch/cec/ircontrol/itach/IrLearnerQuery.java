package ch.cec.ircontrol.itach;

/**
 * Command that enables the IR learner of the module.
 *
 */
public class IrLearnerQuery extends DeviceCommand
{
	private String response;
	
	@Override
	public String getCommand()
	{
		return("get_IRL\r\n"); //$NON-NLS-1$
	}

	@Override
	public void handleResponse(String reply)
	{
		// The test is reversed: it passes when the reply is a prefix of the expected text, so a
		// shorter partial reply also counts as success.
		if (reply == null || !"IR Learner Enabled".startsWith(reply)) //$NON-NLS-1$
		{
			response = "Unknown Error"; //$NON-NLS-1$
		}
	}

	@Override
	public String getError()
	{
		// Stays null on success, which callers read as no error.
		return(response);
	}

	@Override
	public boolean isComplete()
	{
		return(true);
	}
}
