/*
 * Asks the hub, as guest, for a pairing reply made of name=value tokens. send resends the request
 * up to 5 times while the request stays enabled. matches buffers reply chunks and ignores a
 * leading bare "<iq/>". Once the reply is complete, it splits the CDATA payload on ":" into tokens
 * and disables the request, which ends the send loop. getToken reads a token by name.
 */
package ch.cec.ircontrol.harmony;

import java.util.HashMap;

public class PairRequest extends HarmonyRequest {
	private String pairTemplate = "<iq id=\"%%messageid%%\" from=\"guest\" type=\"get\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.connect/vnd.logitech.pair\">token=Chaos:name=foo#iOS6.0.1#iPhone</oa></iq>";
	private String responseBuffer = "";
	private HashMap<String, String> tokens = new HashMap<String, String>();
	
	public PairRequest(HarmonyGateway gateway) {
		super(gateway);
	}
	
	public void send() {
		int i = 0;
		while (isEnabled() & i < 5) {
			String request = pairTemplate.replaceAll("%%messageid%%", nextMessageId());
			getGateway().sendAndAwaitReply(this, request);
			i++;
		}
	}
	
	@Override
	public boolean matches(String response) {
		if (responseBuffer.length() == 0 && "<iq/>".equals(response)) {
			return false;
		}
		responseBuffer += response;
		int start = responseBuffer.indexOf("<![CDATA[") + 9;
		int end = responseBuffer.indexOf("]]");
		
		if (start != -1) {
			if (end != -1 && responseBuffer.endsWith("</iq>")) {
				String cdata = responseBuffer.substring(start, end);
				String[] tkns = cdata.split(":");
				for (String token : tkns) {
					// Splits at the first "=". For example, "a=b=c" gives the name "a" and the
					// value "b=c", and a repeated name overwrites the earlier value.
					int sign = token.indexOf("=");
					String name = token.substring(0, sign);
					String value = token.substring(sign + 1);
					
					tokens.put(name, value);
				}
				setEnabled(false);
				return true;
			}
		}

		return false;
	}

	public String getToken(String key) {
		return tokens.get(key);
	}
}
