/*
 * Gateway that carries out HTTP commands and turns the replies into events. execute runs through
 * the base worker queue, since hasWorkerThread is true. It sends the request through
 * performRequest and then checks each response handler of the command against the reply text.
 * Images are fetched with ImageFetch, and the address depends on the scheme given to the
 * constructor.
 */
package ch.cec.ircontrol.gateway;

import android.graphics.Bitmap;
import android.net.wifi.WifiManager;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.commands.ImageFetch;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.net.NetworkScanner;
import ch.cec.ircontrol.util.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.w3c.dom.Node;

public class HttpGateway extends Gateway implements ImageProvider {

	/**
	 * Set only by the String constructor; when null, loadImage uses plain http.
	 */
	private String scheme;

	public HttpGateway() {
	}
	
	public HttpGateway(String scheme) {
		this.scheme = scheme;
	}
	
	public HttpGateway(Node node) {
		super(node);
	}

	@Override
	public void initialize() {
	}

	@Override
	public void execute(Device2 sender, Command command) {
		HttpCommand cmd = (HttpCommand)command;
		String reply = performRequest(command);
		// A null reply means the request threw and was logged. A non-200 status still yields the
		// text "HTTP Error <code>", so handlers are also run against that text.
		if(reply != null) {
			for(ResponseHandler handler : cmd.getHandlers()) {
				handler.getExpression();
				// "#value" fires an event carrying the text that handler.find extracts. Any other
				// value is fired as it stands, and only when the reply matches.
				if("#value".equals(handler.getValue())) {
					String value = handler.find(reply);
					EventDispatcher.fire(new Event(sender.getGatewayId(), handler.getParameter(), value));
				}
				else if(handler.matches(reply)) {
					EventDispatcher.fire(new Event(sender.getGatewayId(), handler.getParameter(), handler.getValue()));
				}
			}
		}
	}
	
	/**
	 * Builds the URL from the protocol and the command URL, sends any body as plain text and
	 * returns the body of a 200 reply. Any other status returns "HTTP Error <code>", and an
	 * exception returns null after being logged. The finally block closes the input stream on
	 * every path.
	 */
	public String performRequest(Command command) {
		HttpCommand httpCommand = (HttpCommand)command;
		InputStream in = null;
		try {
			URL host = new URL(httpCommand.getProtocol().toString() + httpCommand.getUrl());
			String body = httpCommand.getBody();
			Log.logDebug("HTTP " + httpCommand.getMethod() + " " + host.toString() + (body == null ? "" : " " + body), LogCategory.NETWORK);
			HttpURLConnection urlConnection = (HttpURLConnection) host.openConnection();
			urlConnection.setUseCaches(false);
			// GET keeps the connection's default method; any other method is set explicitly and
			// enables output for the body.
			if(!HttpCommand.HttpMethod.GET.equals(httpCommand.getMethod())) {
				urlConnection.setRequestMethod(httpCommand.getMethod().name());
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
			}
			urlConnection.addRequestProperty("content-type", "text/plain");
			// getOutputStream opens the connection itself, so connect() afterwards has no further
			// effect when a body was sent.
			if(!StringUtils.isEmpty(body)) {
				DataOutputStream wr = new DataOutputStream(urlConnection.getOutputStream());
				wr.writeBytes(body);
				wr.flush();
				wr.close();
			}
			urlConnection.connect();
			Log.logDebug("HTTP Result " + Integer.toString(urlConnection.getResponseCode()), LogCategory.NETWORK);
			if (urlConnection.getResponseCode() == 200) {
				// Opened only for a 200 reply: for an error status getInputStream throws.
				in = urlConnection.getInputStream();
				int count;
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] data = new byte[1024];
				// Reads the reply in 1 KB chunks until end of stream; toString then decodes the
				// bytes with the platform default charset.
				while ((count = in.read(data)) != -1) {
					if(count >= 65536)
						break;
					bos.write(data, 0, count);
				}
				String result = bos.toString();
				urlConnection.disconnect();
				return result;
			}
			else {
				urlConnection.disconnect();
				return "HTTP Error " + urlConnection.getResponseCode();
			}
		} catch(Exception ex) {
			Log.logErrorWithCause("Error while executing HTTP Command", LogCategory.NETWORK, ex);
			return null;
		}
		finally {
			if(in != null) {
				try {
					in.close();
				}
				catch(Exception ex) {	}
			}
		}
	}

	@Override
	public boolean isNetworkAvailable() {
		WifiManager mngr = IRControlApplication.getInstance().getWifiManager();
		// Counts the network as available when the Wi-Fi manager and its connection info both
		// exist.
		return mngr != null && mngr.getConnectionInfo() != null;
	}

	@Override
	public String getTypeName() {
		return "HTTP Gateway";
	}

	@Override
	public String getNetworkName() {
		WifiManager mngr = IRControlApplication.getInstance().getWifiManager();
		if(mngr != null && mngr.getConnectionInfo() != null) {
			// Gives the SSID and the local IP address separated by " / ", and an empty string when
			// there is no Wi-Fi info.
			return mngr.getConnectionInfo().getSSID()  + " / " + NetworkScanner.getInstance().getLocalIpAddress();
		}
		return "";
	}

	@Override
	public Bitmap loadImage(String path) {
		ImageFetch fetch;
		// Only the exact string "https:" picks the https prefix; any other scheme, or null, gives
		// http.
		if("https:".equals(scheme))
			fetch = new ImageFetch("https:/" + path);
		else
			fetch = new ImageFetch("http:/" + path);

		fetch.get();
		return fetch.getBitmap();
	}

	@Override
	public Object accept(DynamicProperty prop) {
		// Joins the host and path with "/" and turns each '#' in the path into '.', so host "cam"
		// with path "snap#jpg" yields "cam/snap.jpg".
		String address = prop.getHost() + "/" + prop.getPath().replace("#", ".");
		ImageFetch fetch = new ImageFetch(address);
		fetch.get();
		return fetch.getBitmap();
	}

	@Override
	public String getImagePath(String path) {
		return null;
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.internet;
	}

	@Override
	public String getXmlType() {
		return "HTTPGateway";
	}

	@Override
	public EditableItem getEditItem() {
		return new GatewayEditor(this);
	}

}
