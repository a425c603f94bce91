/*
 * A HueCommand that is also a Receiver, forwarding each received value to the receiver it was
 * built with; copies keep that same receiver.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.Receiver;

public class HueStateCommand extends HueCommand implements Receiver {

	Receiver receiver;

	public HueStateCommand(Device2 remote, Receiver receiver) {
		super(remote);
		
		this.receiver = receiver;
	}

	@Override
	public void copyTo(Command command) {
		super.copyTo(command);
		
		((HueStateCommand) command).receiver = receiver;
	}

	@Override
	public void receive(Object object) {
		// With a null receiver, as for HueLight's getstate command, the value is dropped.
		if (receiver != null) {
			receiver.receive(object);
		}
	}
	
	@Override
	public Command copy() {
		return copyCommand();
	}

	@Override
	public Object clone() {
		return copyCommand();
	}

	@Override
	public HueCommand copyCommand() {
		HueStateCommand copy = new HueStateCommand(getRemote(), receiver);
			
		copyTo(copy);
		return copy;
	}
}
