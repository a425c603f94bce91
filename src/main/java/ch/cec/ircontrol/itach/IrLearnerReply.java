package ch.cec.ircontrol.itach;

/**
 * Command without request text that stores the received reply.
 *
 */
public class IrLearnerReply extends DeviceCommand
{
	private String response;
	
	@Override
	public String getCommand()
	{
		// Null means nothing is sent; the object only receives the next reply.
		return null;
	}

	@Override
	public void handleResponse(String response)
	{
		// Keeps only the latest reply; an earlier one is overwritten.
		this.response = response;		
	}
	
	/**
	 * Returns the last received response.
	 * @return Last received response
	 */
	public String getResponse()
	{
		return response;
	}

	@Override
	public boolean isComplete()
	{
		return(true);
	}
}
