package ch.cec.ircontrol.commands;

/**
 * Retrieves the current state of the device.
 *
 */
public class Status2 extends BluesoundCommand {

	public Status2() {

		super("Status");

	}

	/**
	 * The response root is lowercase "status", while the command path is "Status".
	 */
	@Override
	protected String getRootTag() {

		return "status";

	}

	public static enum PlaybackSource {

		NETWORK, OPTICAL, TUNEIN, BLUETOOTH, UPNP, UNKNOWN;

	}

}
