package ch.cec.ircontrol.gateway2;

import android.util.Base64;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Client of a server script that takes commands as HTTP POST parameters ("command", "data") and
 * answers with XML. The login is sent with every request (HTTP basic authentication).
 */
public class ApiClient {
	private String serverUrl;
	private String scriptName;
	private String user;
	private String password;

	private ApiClient() {
	}

	public static ApiClient newInstance() {
		return new ApiClient();
	}

	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
	}

	public void setScriptName(String scriptName) {
		this.scriptName = scriptName;
	}

	public void login(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public ControlTowerRequest newRequest() {
		return new ControlTowerRequest(this);
	}

	public String getServerUrl() {
		return serverUrl;
	}

	public String getScriptName() {
		return scriptName;
	}

	/**
	 * The value of the Authorization header, or null without login.
	 */
	String getAuthorization() {
		if (user == null) {
			return null;
		}
		// NO_WRAP keeps the header on one line, because the default Android encoding adds line
		// breaks. For example, user "a" with password "b" gives "Basic YTpi".
		return "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
	}

	/**
	 * Parses an XML answer; null when there is none or it is no XML.
	 */
	public Document parseDocument(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			// The text is turned back into UTF-8 bytes so the parser can read it as a byte stream.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
		} catch (Exception e) {
			Log.logErrorWithCause("Error while parsing server answer", LogCategory.NETWORK, e);
		}
		return null;
	}
}
