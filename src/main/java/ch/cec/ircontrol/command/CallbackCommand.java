/*
 * A string-keyed command that also acts as a Receiver. Each received object is forwarded to the
 * listener given at construction, and copies share that same listener instance.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.log.Receiver;

public class CallbackCommand extends StringCommand implements Receiver {

	private Receiver listener;
	
	public CallbackCommand(String key, Receiver receiver) {
		super(key);
		this.listener = receiver;
	}
	
	@Override
	public void receive (Object o) {
		// A null listener turns receive into a no-op.
		if (listener != null) {
			listener.receive(o);
		}
	}
	
	@Override
	public StringCommand copyStringCommand() {
		CallbackCommand ret = new CallbackCommand(getKey(), listener);
		copyTo(ret);
		return ret;
	}

	@Override
	public Command copy() {
		return copyStringCommand();
	}

	@Override
	public Object clone() {
		return copyStringCommand();
	}
}
