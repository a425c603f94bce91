/*
 * Builds the fixed server-info GET request. Its trigger does not depend on the session, and it
 * sends no body and no name.
 */
package ch.cec.ircontrol.apple;

public class ServerInfoRequest extends DaapMessage
{

    public ServerInfoRequest(AppleTvGateway gateway)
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
        return "server-info";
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
