/*
 * Sends stop_IRL and accepts only the exact reply "IR Learner Disabled". Any other reply sets
 * "Unknown Error", though a base-class error is reported first.
 */
package ch.cec.ircontrol.itach;

public class StopIrLearnerCommand extends DeviceCommand {

	private String error;

	@Override
	public void handleResponse(String s) {
		super.handleResponse(s);
		if (!"IR Learner Disabled".equals(s)) {
			error = "Unknown Error";
		}
	}

	@Override
	public String getError() {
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
		return "stop_IRL\r\n";
	}
}
