/*
 * Builds a setstate line, so module 1, port 2 and state 0 give "setstate,1:2,0\r\n". Replies go
 * only to the base class.
 */
package ch.cec.ircontrol.itach;

public class SetStateCommand extends DeviceCommand {

	private int module;
	private int port;
	private int state;

	public SetStateCommand(int module, int port, int state) {
		this.module = module;
		this.port = port;
		this.state = state;
	}

	@Override
	public void handleResponse(String s) {
		super.handleResponse(s);
	}

	@Override
	public String getCommand() {
		return "setstate," + module + ":" + port + "," + state + "\r\n";
	}
}
