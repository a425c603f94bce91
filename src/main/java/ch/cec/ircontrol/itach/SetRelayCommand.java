/*
 * Builds the set_RELAY line for one relay as module:relay followed by state.name(), and keeps the
 * raw reply.
 */
package ch.cec.ircontrol.itach;

public class SetRelayCommand extends DeviceCommand {

	private int module;
	private int relay;
	private RelayModeType state;

	private String response;

	public SetRelayCommand(int module, int relay, RelayModeType state) {
		this.module = module;
		this.relay = relay;
		this.state = state;
	}

	@Override
	public void handleResponse(String s) {
		// Stores the reply after the base handling has run.
		super.handleResponse(s);
		response = s;
	}

	@Override
	public String getCommand() {
		return "set_RELAY," + module + ":" + relay + "," + state.name() + "\r\n";
	}
}
