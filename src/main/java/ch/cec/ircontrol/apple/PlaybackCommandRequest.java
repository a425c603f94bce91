/*
 * Sends playback commands as GET requests. The caller's command word is mapped through a static
 * table to a ctrl-int/1 verb and joined with the session id.
 */
package ch.cec.ircontrol.apple;

import java.util.HashMap;

public class PlaybackCommandRequest extends DaapMessage
{
    /**
     * Keys are caller command names and values are URL verbs, for example "skipforward" becomes
     * "nextitem". An unknown key maps to null, which concatenation writes as "null".
     */
    private static HashMap<String, String> COMMANDS = new HashMap<String, String>();

    private String command;
    private static int counter;

    static
    {
        COMMANDS.put("play", "play");
        COMMANDS.put("pause", "pause");
        COMMANDS.put("fastreverse", "beginrew");
        COMMANDS.put("fastforward", "beginff");
        COMMANDS.put("skipreverse", "previtem");
        COMMANDS.put("skipforward", "nextitem");
        COMMANDS.put("playresume", "playresume");
        COMMANDS.put("playstatusupdate", "playstatusupdate");
    }

    public PlaybackCommandRequest(AppleTvGateway gateway, String command)
    {
        super(gateway);
        this.command = command;
    }

    @Override
    public String getName()
    {
        return null;
    }

    @Override
    public String getTrigger()
    {
        // status updates additionally carry a revision number
        if ("playstatusupdate".equals(command))
        {
            // For session 42 this yields
            // "ctrl-int/1/playstatusupdate?&session-id=42&revision-number=0".
            return "ctrl-int/1/" + COMMANDS.get(command) + "?&session-id=" + getSession().getSessionId() + "&revision-number=0";
        }
        return "ctrl-int/1/" + COMMANDS.get(command) + "?&session-id=" + getSession().getSessionId();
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

    /**
     * Returns true only when both objects are PlaybackCommandRequests, this one has a non-null
     * "cast" name equal to the other's, and this one has a non-null "title" equal to the other's.
     * Every other case returns false.
     */
    public boolean equals(Object o)
    {
        if (o instanceof PlaybackCommandRequest)
        {
            PlaybackCommandRequest cmp = (PlaybackCommandRequest) o;
            if (formatName("cast") != null)
            {
                if (!formatName("cast").equals(cmp.formatName("cast")))
                {
                    return false;
                }
                if (formatName("title") != null)
                {
                    return formatName("title").equals(cmp.formatName("title"));
                }
            }
        }
        return false;
    }

}
