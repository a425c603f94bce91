/*
 * Builds the login GET request, identified by the session's remote GUID in hex. getMlid returns
 * the reply's integer "mlid" tag as a decimal string.
 */
package ch.cec.ircontrol.apple;

public class LoginRequest extends DaapMessage
{

    public LoginRequest(AppleTvGateway gateway)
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
        return "login?pairing-guid=0x" + getSession().getRemoteGuid();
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

    public String getMlid()
    {
        return Integer.toString(getInt("mlid"));
    }
}
