package ch.cec.ircontrol.device;

public interface StatusProvider {
	/**
	 * Exposes a status snapshot made of an ok flag, a code and a count.
	 */
	public interface StatusInfo {
		boolean isOk();
		int getCode();
		int getCount();
	}
	StatusInfo getStatusInfo();
}
