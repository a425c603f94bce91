/*
 * Asks for the version of the whole unit when module is 0, or of one module otherwise, and stores
 * the version text.
 */
package ch.cec.ircontrol.itach;

public class GetVersionCommand extends DeviceCommand {

	private String version;
	private int module;

	public GetVersionCommand(int module) {
		this.module = module;
	}

	@Override
	public String getCommand() {
		if (module == 0)
			return "getversion\r\n";
		return "getversion," + module + "\r\n";
	}

	@Override
	public void handleResponse(String response) {
		super.handleResponse(response);
		if (super.getError() == null) {
			// For a module, a three-field reply is cut to its first field, and any other reply is
			// kept whole; getError returns "Unknown Error" while no version is stored.
			if (module != 0) {
				if (response == null)
					return;
				String[] params = response.split(",");
				if (params.length == 3) {
					response = params[0];
				}			
			}
			version = response;
		}
	}

	public String getVersion() {
		return version;
	}

	@Override
	public String getError() {
		if (version == null)
			return "Unknown Error";
		return super.getError();
	}
}
