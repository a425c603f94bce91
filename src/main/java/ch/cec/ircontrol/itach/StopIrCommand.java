/*
 * Stops IR output on the device's module and port. A reply not starting with stopir is recorded as
 * an error.
 */
package ch.cec.ircontrol.itach;

public class StopIrCommand extends DeviceCommand {

	private GcItachDevice module;
	private String error;

	public StopIrCommand(GcItachDevice module) {
		this.module = module;
	}

	@Override
	public void handleResponse(String s) {
		super.handleResponse(s);
		if (!s.startsWith("stopir")) {
			error = "Unknown Error";
		}
	}

	@Override
	public String getError() {
		// Base-class errors take precedence over the locally recorded one.
		if (super.getError() != null) {
			return super.getError();
		}
		return error;
	}

	@Override
	public boolean isComplete() {
		return true;
	}

	@Override
	public String getCommand() {
		return "stopir," + module.getModule() + ":" + module.getPort() + "\r\n";
	}
}
