/*
 * Asks for the mode of one module:port and maps the reply to a ConnectorType.
 */
package ch.cec.ircontrol.itach;

public class GetIrCommand extends DeviceCommand {

	private String response;
	private int module;
	private int port;

	public GetIrCommand(int module, int port) {
		this.module = module;
		this.port = port;
	}

	@Override
	public String getCommand() {
		return "get_IR," + module + ":" + port + "\r\n";
	}

	@Override
	public void handleResponse(String commandResponse) {
		response = commandResponse;
	}

	public ConnectorType getMode() {
		if (response != null) {
			String[] params = response.split(",");
			// Needs exactly three comma-separated fields; the third must be a ConnectorType name,
			// or valueOf throws IllegalArgumentException.
			if (params.length == 3) {
				return ConnectorType.valueOf(params[2]);
			}
		}
		return null;
	}
}
