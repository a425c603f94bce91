/*
 * A SequenceCommand that is also a Receiver and hands each received value to the callback given at
 * construction. copy, clone and duplicate all return a new CallbackCommand with the same remote
 * and callback.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.Receiver;

public class CallbackCommand extends SequenceCommand implements Receiver
{
    private Receiver callback;

    public CallbackCommand(Device2 remote, Receiver callback)
    {
        super(remote);
        this.callback = callback;
    }

    @Override
    public void receive(Object value)
    {
        // A null callback makes receive do nothing.
        if (this.callback != null)
        {
            this.callback.receive(value);
        }
    }

    @Override
    public Command copy()
    {
        return duplicate();
    }
    @Override
    public Object clone()
    {
        return this.duplicate();
    }
    @Override
    public SequenceCommand duplicate()
    {
        CallbackCommand command = new CallbackCommand(getRemote(), this.callback);
        // copyTo moves this command's settings to the new instance after the constructor has set
        // the remote and the callback.
        this.copyTo(command);
        return command;
    }
}
