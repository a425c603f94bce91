/*
 * A TCP sequence that forwards each message it receives to an optional listener, and whose copies
 * keep that same listener.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.Receiver;

public class ObservedTcpSequence extends TcpSequence implements Receiver {

    private Receiver listener;


    public ObservedTcpSequence(Device2 parent, Receiver listener)
    {
        super(parent);
        this.listener = listener;
    }

    @Override
    public void receive(Object message) {
        // A null listener makes receive a no-op.
        if (listener != null)
            listener.receive(message);
    }

    @Override
    public Command copy()
    {
        return copyObserved();
    }

    @Override
    public Object clone()
    {
        return copyObserved();
    }


    public TcpSequence copyObserved()
    {
        // The copy goes through TcpSequence.copyTo, which duplicates each step, so the result
        // shares the listener but not the step objects.
        ObservedTcpSequence result = new ObservedTcpSequence(getRemote(), listener);
        copyTo(result);
        return result;
    }
}
