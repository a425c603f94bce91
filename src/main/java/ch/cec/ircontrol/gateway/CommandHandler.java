/*
 * Contract for code that reacts to a signal sent by a device.
 */
package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.command.SignalBase;

public interface CommandHandler {

	void handle(Device2 sender, SignalBase signal);

}
