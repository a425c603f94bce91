/*
 * Asks for the relay setting of one module:port and maps the reply to a RelayModeOption.
 */
package ch.cec.ircontrol.itach;

public class GetRelayCommand extends DeviceCommand {

	private String response;
	private int module;
	private int port;

	public GetRelayCommand(int module, int port) {
		this.module = module;
		this.port = port;
	}

	@Override
	public String getCommand() {
		return "get_RELAY," + module + ":" + port + "\r\n";
	}

	@Override
	public void handleResponse(String commandResponse) {
		super.handleResponse(commandResponse);
		response = commandResponse;
	}

	public RelayModeOption getRelayType() {
		if (response != null) {
			String[] params = response.split(",");
			// Needs exactly three comma-separated fields; SPST maps to SPST_SPST, while SPDT, DPDT
			// and DISABLED map to their own options, and any other text or shape gives null.
			if (params.length == 3) {
				if ("SPST".equals(params[2]))
					return RelayModeOption.SPST_SPST;
				if ("SPDT".equals(params[2]))
					return RelayModeOption.SPDT;
				if ("DPDT".equals(params[2]))
					return RelayModeOption.DPDT;
				if ("DISABLED".equals(params[2]))
					return RelayModeOption.DISABLED;
			} 
		}
		return null;
	}
}
