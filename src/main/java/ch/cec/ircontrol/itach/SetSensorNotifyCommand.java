/*
 * Builds the set_SENSORNOTIFY line for a module:port sensor and threshold, and reports any reply
 * not starting with SENSORNOTIFY as the error text.
 */
package ch.cec.ircontrol.itach;

public class SetSensorNotifyCommand extends DeviceCommand {

	private int module;
	private int port;
	private int sensorId;
	private int threshold;
	private String response;

	public SetSensorNotifyCommand(int module, int port, int sensorId, int threshold) {
		this.module = module;
		this.port = port;
		this.sensorId = sensorId;
		this.threshold = threshold;
	}

	@Override
	public void handleResponse(String s) {
		super.handleResponse(s);
		response = s;
	}

	@Override
	public String getError() {
		if (super.getError() != null) {
			return super.getError();
		}
		// This needs handleResponse to have run first, since response stays null until then.
		if (response.startsWith("SENSORNOTIFY")) {
			return null;
		} else {
			return response;
		}
	}

	@Override
	public String getCommand() {
		return "set_SENSORNOTIFY," + module + ":" + port + "," + sensorId + ","
				+ threshold + "\r\n";
	}
}
