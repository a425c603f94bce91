package ch.cec.ircontrol.harmony;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

/**
 * Sends an action command to the Harmony gateway
 * which should be processed.
 */
public class HarmonyActionRequest extends HarmonyRequest
{
	enum ActionType {press, hold, release};

	private String pressTemplate = "<iq type=\"get\" id=\"%%messageid%%\" from=\"%%token%%\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?holdAction\">action=%%action%%:status=press</oa></iq>";
	private String releaseTemplate = "<iq type=\"get\" id=\"%%messageid%%\" from=\"%%token%%\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?holdAction\">action=%%action%%:status=release</oa></iq>";
	private String holdTemplate = "<iq type=\"get\" id=\"%%messageid%%\" from=\"%%token%%\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?holdAction\">action=%%action%%:status=hold</oa></iq>";

	private String token;
	private String action;
	private ActionType type;

	/**
	 * Constructor
	 * @param gateway
	 * 		Gateway which is owner of the request.
	 * @param token
	 * 		Token which is assigned to this request.
	 * @param action
	 * 		Action which is sent to the Harmony Hub
	 * 		on a button press.
	 * @param type
	 * 		Defines whether the action is a press, hold or release sequence.
	 */
	public HarmonyActionRequest(HarmonyGateway gateway, String token, String action, ActionType type)
	{
		super(gateway);

		this.token = token;
		// The ":" inside the action is doubled so it is not read as the separator before
		// "status=".
		this.action = action.replace(":", "::");
		this.type = type;
	}

	public void send()
	{
		// A new message id for each send, so press, hold and release each get their own id.
		String messageId = nextMessageId();

		String str;

		if (type.equals(ActionType.press))
		{
			str = pressTemplate.replaceAll("%%token%%", token);
			str = str.replaceAll("%%messageid%%", messageId);
			// The action is put in after the token and message id, so placeholders inside the
			// action text are not replaced again.
			str = str.replaceAll("%%action%%", action);

			Log.logDebug("Send Harmony press Sequence " + maskToken(str) + " to Gateway " + getGateway().getGatewayId(), LogCategory.GATEWAYCOMM);
			getGateway().sendAndAwaitReply(this, str);
		}
		else if (type.equals(ActionType.release))
		{
			str = releaseTemplate.replaceAll("%%token%%", token);
			str = str.replaceAll("%%messageid%%", messageId);
			str = str.replaceAll("%%action%%", action);

			Log.logDebug("Send Harmony release Sequence " + maskToken(str) + " to Gateway " + getGateway().getGatewayId(), LogCategory.GATEWAYCOMM);
			getGateway().sendAndAwaitReply(this, str);
		}
		else if (type.equals(ActionType.hold))
		{
			str = holdTemplate.replaceAll("%%token%%", token);
			str = str.replaceAll("%%messageid%%", messageId);
			str = str.replaceAll("%%action%%", action);

			Log.logDebug("Send Harmony hold Sequence " + maskToken(str) + " to Gateway " + getGateway().getGatewayId(), LogCategory.GATEWAYCOMM);
			getGateway().sendAndAwaitReply(this, str);
		}
	}

	/**
	 * Hides the session token in a sequence which is written to the log.
	 */
	private String maskToken(String sequence)
	{
		// An empty token is not masked, since replacing "" would put "***" between every
		// character.
		return token.length() > 0 ? sequence.replace(token, "***") : sequence;
	}

	@Override
	public boolean matches(String resp)
	{
		// Only an empty iq element is accepted as the answer to an action.
		if ("<iq/>".equals(resp))
			return true;

		return false;
	}
}
