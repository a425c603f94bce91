/*
 * Sends a single HTTP request to a path resolved against a base URL, with the parameters added by
 * addParam as its query string. post applies the stored headers and writes a body; get opens a
 * bare GET without those headers. Both methods log any failure and return null; otherwise they
 * return the response stream for the caller to read and close.
 */
package ch.cec.ircontrol.net;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

public class HttpRequest {
	/**
	 * Keys and values are added as given, without URL encoding.
	 */
	String queryString = "";
	String fragment = "";
	private HashMap<String, String> headers = new HashMap<String, String>();
	URL baseUrl;
	String path;
	
	public HttpRequest(URL baseUrl, String path) {
		this.baseUrl = baseUrl;
		this.path = path;
	}
	
	public void setUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}
	
	/**
	 * Adds a key-value pair to request string
	 */
	public void addParam(String key, String value) {
		// Adding a=1 and then b=2 gives "a=1&b=2"; the "?" is added only when the URL is built.
		if (queryString.length() != 0) queryString+="&";
		queryString += key+"="+value;
	}
	
	public InputStream post(String dataString) {
		try {
			URL url = new URL(baseUrl, path+(queryString.length()>0?"?"+queryString:""));
			Log.logDebug("HTTP "+url.toString(),LogCategory.NETWORK);
			HttpURLConnection caller = (HttpURLConnection)url.openConnection();
			caller.setRequestMethod("POST");
			caller.setUseCaches(false);
			caller.setDoInput(true);
			caller.setDoOutput(true);
			for (String key : headers.keySet()) {
				caller.setRequestProperty(key, headers.get(key));
			}
			DataOutputStream wr = new DataOutputStream(caller.getOutputStream());
			// writeBytes writes only the low byte of each char.
			wr.writeBytes(dataString);
			wr.flush();
			wr.close();
			caller.connect();
			// HttpURLConnection.getInputStream throws on error status codes, so such responses
			// also end up returning null.
			return caller.getInputStream();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while sending HTTP request " + e.toString(), LogCategory.NETWORK, e);
		}
		return null;
	}
	
	public void addHeader(String key, String value) {
		headers.put(key, value);
	}
	
	/**
	 * Stored headers are not applied here.
	 */
	public InputStream get() {
		try {
			URL url = new URL(baseUrl, path+(queryString.length()>0?"?"+queryString:""));
			Log.logDebug("HTTP "+url.toString(),LogCategory.NETWORK);
			HttpURLConnection caller = (HttpURLConnection)url.openConnection();
			caller.connect();
			return caller.getInputStream();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while sending HTTP request " + e.toString(), LogCategory.NETWORK, e);
		}
		return null;
	}


	public URL getUrl() {
		return baseUrl;
	}

	public String getPath() {
		return path;
	}
}
