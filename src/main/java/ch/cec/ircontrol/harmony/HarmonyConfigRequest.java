/*
 * Fetches the hub's configuration as JSON by sending an iq "get" request and assembling the reply
 * from chunks. send repeats the request until matches has parsed a config, or stops after 5
 * attempts. matches appends each chunk to responseBuffer. Once the buffer ends with "</iq>" and
 * holds a "]]" terminator, it parses the CDATA payload into a JsonObjectHolder, which getConfig
 * then returns.
 */
package ch.cec.ircontrol.harmony;

import android.util.JsonReader;

import ch.cec.ircontrol.harmony.json.JsonObjectHolder;

import java.io.StringReader;

public class HarmonyConfigRequest extends HarmonyRequest {
	private String iqTemplate = "<iq id=\"%%messageid%%\" from=\"%%login%%\" type=\"get\"><oa xmlns=\"connect.logitech.com\" mime=\"vnd.logitech.harmony/vnd.logitech.harmony.engine?config\"/></iq>";
	private String responseBuffer = "";
	private String login;
	
	private JsonObjectHolder config;
	
	public HarmonyConfigRequest(HarmonyGateway gateway, String login) {
		super(gateway);
		this.login = login;
	}
	
	public void send() {
		int i = 0;
		while (config == null & i < 5) {
			// Each attempt gets a fresh message id from nextMessageId.
			String request = iqTemplate.replaceAll("%%login%%", login).replaceAll("%%messageid%%", nextMessageId());
			getGateway().sendAndAwaitReply(this, request);
			i++;
		}
	}
	
	@Override
	public boolean matches(String response) {
		// A lone "<iq/>" that arrives before any data is buffered is skipped.
		if (responseBuffer.length() == 0 && "<iq/>".equals(response)) {
			return false;
		}
		responseBuffer += response;
		// Adding 9, the length of "<![CDATA[", makes start point at the first payload character.
		int start = responseBuffer.indexOf("<![CDATA[") + 9;
		int end = responseBuffer.indexOf("]]");
		
		if (start != -1) {
			// The reply can span several chunks, so parsing waits until the buffer ends with the
			// closing tag.
			if (end != -1 && responseBuffer.endsWith("</iq>")) {
				String cdata = responseBuffer.substring(start, end);
				JsonReader reader = new JsonReader(new StringReader(cdata));
				config = new JsonObjectHolder(reader);
				return true;
			}
		}

		return false;
	}

	public JsonObjectHolder getConfig() {
		return config;
	}
}
