/*
 * Talks to devices over HTTP at the resolved IP and gateway port, resolving relative paths against
 * that base. sendRestCommand sends a plain path and blocks the caller until a pool task has read
 * the text response, trying up to two times. send and sendOperation build the URL from an
 * Operation's path and pass it to sendRequest. sendRequest writes the operation's data as the
 * body, hands a 200 response to the operation as JSON and records any failure on the operation
 * with setError. contentType is the only shared state and is sent as the content-type header of
 * every sendRequest.
 */
package ch.cec.ircontrol.gateway;

import android.util.JsonReader;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.harmony.json.JsonObjectHolder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.CancellableTask;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.w3c.dom.Node;

/**
 * Gateway for devices that work with a REST protocol
 */
public class RestGateway extends NetworkGateway {
	
	private String contentType = "text/plain";

	public RestGateway() {		
	}

	public RestGateway(Node gatewayConfig) {
		super(gatewayConfig);
	}

	/**
	 * Device name
	 */
	@Override
	public String getTypeName() {
		return "Rest Gateway";
	}
	
	/**
	 * Processes a Rest Command. Returns Response of the Device
	 * @param command Rest Command
	 * @return Response of the Device
	 */
	protected String sendRestCommand(Device2 dev, final String command) {
		// Without a resolvable IP no request is made and null is returned.
		if (resolveIp() == null) return null;
		Log.logDebug("Send Rest command " + command + " to " + getGatewayId(), LogCategory.GATEWAYCOMM);
		CancellableTask t = new CancellableTask() {
			
			@Override
			public void execute() {
				// Execute the command asynchron, with up to two attempts
				for (int i = 0; i < 2; i++) {
					try {
						String resp = "";
						URL carrierURL;
			            URL target;
						carrierURL = new URL("http://" + resolveIp() + ":" + getPort());
			            target = new URL(carrierURL, command);
			            
			            final URLConnection conn = target.openConnection();
			            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			            String str;
			            // Lines are joined with no separator, so a body of "a", a line break and
			            // "b" is returned as "ab".
			            while (( str = reader.readLine()) != null) {
			                resp += str;
			            }
			            // The tag is the result channel: the caller reads it after executeBlocking
			            // returns, and it stays unset if both attempts failed.
			            setTag(resp);
			            Log.logDebug("Rest Response from " + getGatewayId() + ": " + resp, LogCategory.GATEWAYCOMM);
			            reader.close();
			            return;
					} catch (Exception e) {
					}
				}
				Log.logError("Rest Error: Could not send command to " + getGatewayId(), LogCategory.GATEWAYCOMM);
			}
		};
		ThreadPool.executeBlocking(t, "RestGateway send Command " + command) ;
		Object tag = t.getTag();
		return tag != null ? tag.toString() : null;
	}

	@Override
	public void execute(Device2 device, Command command) {
		if (command instanceof Command) {
		}
	}
	
	public void send(Operation op) {
		sendOperation(op, true);
	}
	
	public void sendRequest(Operation op, URL url, boolean verbose) {
		// Frog mode forces verbose logging, which adds the request body to the debug line.
		if (IRControlApplication.isFrogMode()) verbose = true;
        HttpURLConnection connection = null;    
        InputStream in = null;
		try {
			String data = op.getData();
			Log.logDebug("HTTP " + op.getMethod() + " " + op.getClass().getSimpleName() + " " + url.toString() + ((data != null && verbose) ? (" " + data) : ""), LogCategory.NETWORK);
	        connection = (HttpURLConnection)url.openConnection();
	        connection.setUseCaches(false);
	        // GET keeps HttpURLConnection's default method; other methods set the method and
	        // enable a request body.
	        if (!op.getMethod().equals(Operation.HttpMethod.GET)) {
		        connection.setRequestMethod(op.getMethod().toString());
		        connection.setDoInput(true);
		        connection.setDoOutput(true);
	        }
            connection.addRequestProperty("content-type", contentType);
	        if (data != null) {
		        DataOutputStream writer = new DataOutputStream(connection.getOutputStream());
		        // DataOutputStream.writeBytes keeps only the low eight bits of each char, so the
		        // data goes out as single-byte text.
		        writer.writeBytes(op.getData());
		        writer.flush();
		        writer.close();
	        }
            connection.connect();
            in = connection.getInputStream();
            JsonReader reader;
	        Log.logDebug("Rest " + op.getClass().getSimpleName() + " Result " + Integer.toString(connection.getResponseCode()), LogCategory.GATEWAYCOMM);
	        // A status other than 200 becomes an error on the operation, and the body is not
	        // parsed.
	        if (connection.getResponseCode() != 200) {
	        	op.setError("HTTP Error " + connection.getResponseCode());
	        } else {
	            try {
					reader = new JsonReader(new InputStreamReader(in));
					op.processResponse(new JsonObjectHolder(reader));
				} catch (Exception e) {
					Log.logErrorWithCause("Error while processing Rest operation", LogCategory.GATEWAYCOMM, e);
					op.setError(e.getLocalizedMessage());
				}
	                              
	        }
	        connection.disconnect();
		} catch (Exception e) {
			if (verbose) {
				Log.logErrorWithCause("Error while sending HTTP request " + e.toString(), LogCategory.GATEWAYCOMM, e);
			} else {
				Log.logError("Error while sending HTTP request " + e.getMessage(), LogCategory.GATEWAYCOMM);				
			}
			op.setError("HTTP Error " + e.getLocalizedMessage());
		} finally {
			// The input stream is closed on every path, including failures after it was opened.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
					
				}
			}
		}
	}
		
	public void sendOperation(Operation op, boolean verbose) {
		try {
			// A malformed URL is logged and the operation is not sent.
			final URL carrierURL = new URL("http://" + resolveIp() + ":" + getPort());
            URL target = new URL(carrierURL, op.getPath());
            sendRequest(op, target, verbose);
		} catch (Exception e) {
			Log.logErrorWithCause("Error while processing URL of REST Operation", LogCategory.CONFIGURATION, e);
			return;
		}			
	}
	
	/**
	 * Set Content Type: Default is "text/plain"
	 * @param contentType
	 */
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	@Override
	public boolean hasWorkerThread() {
		return true;
	}

	@Override
	public int getIconResource() {
		return R.drawable.network_device;
	}

	@Override
	public String getXmlType() {
		return "Rest";
	}

	@Override
	public boolean canDiscover() {
		return false;
	}
	
	@Override
	public boolean isSecure() {
		return true;
	}	

	@Override
	public EditableItem getEditItem() {
		return new RestGatewaySettings(this);
	}


}
