/*
 * Talks to a serial port on the gateway over a raw socket. send opens a connection to the resolved
 * gateway address on the settings' server port, writes the target's payload, reads one reply chunk
 * and passes it to the target's response handlers. Matches are published through EventDispatcher
 * and also forwarded to the target when it is a CallbackCommand. getCommand builds the set_SERIAL
 * configuration line from the same settings, but send does not use it.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;

import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;

public class SerialCommand extends DeviceCommand {

	private ItachSerialGateway settings;
	private SequenceCommand target;
	private String response;
	private ItachGateway gateway;

	public SerialCommand(ItachGateway gateway, ItachSerialGateway gw,
			SequenceCommand target) {
		this.settings = gw;
		this.target = target;
		this.gateway = gateway;
	}

	/**
	 * Runs every handler of the target against the reply, and a null reply does nothing. Handlers
	 * whose value is "#value" extract a value with find and publish it under their parameter.
	 * Other handlers publish their fixed value only when matches succeeds.
	 */
	private void handleResponse2(String str) {
		if (str != null) {
			ResponseHandler[] sequences = target.getSequences();
			for (ResponseHandler h : sequences) {
				h.getExpression();
				if ("#value".equals(h.getValue())) {
					String value = h.find(str);
					EventDispatcher.fire(new Event(settings.getGatewayId(), h
							.getParameter(), value));
					if (target instanceof CallbackCommand) {
						((CallbackCommand) target).receive(value);
					}

					// With exactly one handler that has a handler id, the value is also published
					// under commandId#handlerId, so command "vol" with handler "lvl" gives
					// "vol#lvl".
					if (sequences.length == 1
							&& !StringUtils.isEmpty(h.getHandlerId())) {
						EventDispatcher.fire(new Event(settings.getGatewayId(),
								target.getCommandId() + "#" + h.getHandlerId(),
								value));
					}
				} else {
					if (h.matches(str)) {
						EventDispatcher.fire(new Event(settings.getGatewayId(),
								h.getParameter(), h.getValue()));
						if (target instanceof CallbackCommand) {
							((CallbackCommand) target).receive(h
									.getValue());
						}
					}
				}
			}
			// Without any handlers, the raw reply goes straight to the callback.
			if (target.getSequences().length == 0) {
				if (target instanceof CallbackCommand) {
					((CallbackCommand) target).receive(str);
				}
			}
		}
	}

	@Override
	public String getCommand() {
		StringBuilder sb = new StringBuilder();
		// Stop bits are appended only when they are not NONE, so four or five fields follow the
		// command name.
		sb.append("set_SERIAL,").append(settings.getModule()).append(":")
				.append(settings.getPort()).append(",")
				.append(Integer.toString(settings.getBaud())).append(",")
				.append(settings.getFlowControl()).append(",")
				.append(settings.getParity())
				.append(ItachSerialGateway.StopBits.NONE.equals(
						settings.getStopBits()) ? "" : "," + settings.getStopBits())
				.append("\r\n");
		return sb.toString();
	}

	public void send() {
		String cmd = null;

		Socket socket = null;
		PrintWriter out = null;
		InputStreamReader in = null;

		char[] cbuf = new char[4096];
		int read;

		try {
			cmd = target.getPayload();

			socket = new Socket(gateway.resolveIp(),
					settings.getServerPort());
			// A five-second read timeout makes a silent device end in an exception, which the
			// catch below logs.
			socket.setSoTimeout(5000);

			out = new PrintWriter(socket.getOutputStream(), true);
			in = new InputStreamReader(socket.getInputStream());

			out.print(cmd.toCharArray());
			out.flush();

			// Only one read is made, so at most 4096 chars are taken. If nothing is read, response
			// is not assigned. For example, 5 chars read give a 4-char response.
			read = in.read(cbuf);
			if (read > 0) {
				// the last character read is left out
				response = String.copyValueOf(cbuf, 0, read - 1);
			}
			Log.logDebug("iTach Serial Result " + response,
					LogCategory.GATEWAYCOMM);
			handleResponse2(response);

		} catch (Exception ex) {
			Log.logErrorWithCause("Error while sending serial Command ",
					LogCategory.GATEWAYCOMM, ex);
		} finally {
			try {
				// Streams are closed only while the socket is still open, and close failures are
				// ignored.
				if (socket != null && !socket.isClosed()) {
					if (in != null) {
						in.close();
					}
					if (out != null) {
						out.close();
					}
					if (socket != null && !socket.isClosed()) {
						socket.close();
					}
				}
			} catch (Exception ex) {
			}
		}
	}

	public String getResponse() {
		return response;
	}
}
