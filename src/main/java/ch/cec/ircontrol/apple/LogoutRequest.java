/*
 * Builds the logout GET request, which names the current session by its id and carries no body.
 */
package ch.cec.ircontrol.apple;

public class LogoutRequest extends DaapMessage
{

	public LogoutRequest(AppleTvGateway gateway)
	{
		super(gateway);
	}

	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public String getTrigger()
	{
		return "logout?session-id=" + getSession().getSessionId();
	}

	@Override
	public HttpMethod getMethod()
	{
		return HttpMethod.GET;
	}

	@Override
	public String getPath()
	{
		return null;
	}
}
