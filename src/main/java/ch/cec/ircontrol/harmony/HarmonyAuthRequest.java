package ch.cec.ircontrol.harmony;

import android.util.Base64;

/**
 * Sends the base64 encoded identity
 * to the Harmony hub.
 */
public class HarmonyAuthRequest extends HarmonyRequest
{
	private String authTemplate = "<auth mechanism=\"PLAIN\" xmlns=\"urn:ietf:params:xml:ns:xmpp-sasl\">%%login%%</auth>";
	/**
	 * The same identity token is used as both user name and password.
	 */
	private String loginTemplate = "username:%%user%%@x.com\npassword:%%password%%";

	private String token;

	/**
	 * Constructor
	 * @param gateway
	 * 		Gateway instance which receives the commands
	 * @param token
	 * 		Is the value received
	 * 		after send the pair request.
	 */
	public HarmonyAuthRequest(HarmonyGateway gateway, String token)
	{
		super(gateway);
		this.token = token;
	}

	public void send()
	{
		// replaceAll reads its replacement as a regex replacement, so a "$" or "\" in the token
		// would change or break it.
		String login = loginTemplate.replaceAll("%%user%%", token);
		login = login.replaceAll("%%password%%", token);

		// Base64.DEFAULT adds a line break at the end, which ends up inside the auth element.
		String encLogin = Base64.encodeToString(login.getBytes(), Base64.DEFAULT);
		String command = authTemplate.replaceAll("%%login%%", encLogin);

		getGateway().sendAndAwaitReply(this, command);
	}

	@Override
	public boolean matches(String resp)
	{
		// Only a SASL success element counts as the reply; a failure reply does not match.
		return resp.startsWith("<success ") && resp.endsWith("/>");
	}
}
