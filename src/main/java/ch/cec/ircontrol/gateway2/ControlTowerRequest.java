/*
 * Posts the parameters form-encoded, in the order they were added, to the client's URL and script,
 * with the basic-auth header only when the client has a login, and keeps the answer as UTF-8 text.
 * Each execute resets the answer, so getResponse reflects only the latest call.
 */
package ch.cec.ircontrol.gateway2;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;

/**
 * One request of an ApiClient: its parameters are posted form-encoded to the client's script,
 * and the answer is kept as text.
 */
public class ControlTowerRequest {
	private ApiClient client;
	/**
	 * Keeps insertion order for the body; adding a key again replaces its value but keeps its
	 * first position.
	 */
	private LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
	private String response;

	ControlTowerRequest(ApiClient client) {
		this.client = client;
	}

	public void addParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Blocks until the answer is read. On failure the response stays null.
	 */
	public void execute() {
		// Cleared first so a failed call never leaves an earlier answer behind.
		response = null;
		InputStream in = null;
		try {
			StringBuilder body = new StringBuilder();
			for (String key : params.keySet()) {
				if (body.length() > 0) body.append("&");
				String value = params.get(key);
				// A null value is sent empty, so "data" with null becomes "data=".
				body.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
			HttpRequest request = new HttpRequest(new URL(client.getServerUrl()), client.getScriptName());
			request.addHeader("Content-Type", "application/x-www-form-urlencoded");
			if (client.getAuthorization() != null) {
				request.addHeader("Authorization", client.getAuthorization());
			}
			in = request.post(body.toString());
			// No stream means no answer; response stays null.
			if (in == null) {
				return;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			// Stops at end of stream, and also on a read of zero bytes.
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);
			}
			response = out.toString("UTF-8");
		} catch (Exception e) {
			Log.logErrorWithCause("Error while sending request to " + client.getServerUrl(), LogCategory.NETWORK, e);
		} finally {
			try {
				if (in != null) in.close();
			} catch (Exception e) {}
		}
	}

	public String getResponse() {
		return response;
	}
}
