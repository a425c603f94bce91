/*
 * Asks for the state of one module:port and keeps the numeric value from the reply.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.util.StringUtils;

public class GetStateCommand extends DeviceCommand {

	private String response;
	private int module;
	private int port;
	private int value;

	public GetStateCommand(int module, int port) {
		this.module = module;
		this.port = port;
	}

	@Override
	public String getCommand() {
		return "getstate," + module + ":" + port + "\r\n";
	}

	@Override
	public void handleResponse(String commandResponse) {
		super.handleResponse(commandResponse);
		if (commandResponse != null && getError() == null) {
			String[] params = commandResponse.split(",");
			// value stays 0 unless the reply has no error and exactly three comma-separated fields
			// with a numeric third; e.g. "a,b,1" sets 1.
			if (params.length == 3 && StringUtils.isNumeric(params[2])) {
				value = Integer.parseInt(params[2]);
			}
		}
	}

	public int getValue() {
		return value;
	}
	
	@Override
	public String getError() {
		return super.getError();
	}
}
