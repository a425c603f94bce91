/*
 * Posts text into a prompt on the device: the trigger targets controlpromptentry with the session
 * id.
 */
package ch.cec.ircontrol.apple;

public class PromptEntryRequest extends DaapMessage
{
    private String promptText;

    private static int counter;

    public PromptEntryRequest(AppleTvGateway gateway, String promptText)
    {
        super(gateway);
        this.promptText = promptText;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public String getTrigger()
    {
        return "ctrl-int/1/controlpromptentry?prompt-id=" + getSession().isActive() + "&session-id=" + getSession().getSessionId();
    }

    @Override
    public HttpMethod getMethod()
    {
        return HttpMethod.POST;
    }

    @Override
    public String getPath()
    {
        // For this POST request, getPath supplies the body: a cmcc tag of "0" followed by a cmbe
        // tag holding the prompt text, returned as a string.
        writeTag("cmcc", "0");
        writeTag("cmbe", promptText);
        return new String(getBytes());
    }
}
