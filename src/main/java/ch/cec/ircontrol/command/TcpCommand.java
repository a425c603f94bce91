/*
 * One step of a TCP sequence: an operation from TcpOperation plus the fields inherited from
 * SequenceCommand, kept with a reference to the sequence that owns it. It reads and writes itself
 * as a tcpnetcommand XML element with an op child. Every copy path goes through duplicate2, which
 * keeps the owning sequence and copies the operation.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class TcpCommand extends SequenceCommand
{
    public enum TcpOperation
    {
        OPEN_SOCKET,
        RECEIVE_DATA,
        READ_LINE,
        SEND_DATA,
        SEND_RECEIVE_DATA,
        CLOSE_SOCKET,
        OPEN_SEND_RECEIVE_CLOSE,

    }

    private TcpOperation operation;

    private TcpSequence sequence2;


    public TcpCommand(Device2 parent, TcpSequence sequence)
    {
        super(parent);
        this.sequence2 = sequence;
    }

    public TcpCommand(Device2 parent, TcpSequence sequence, Node node)
    {
        super(parent, node);
        this.sequence2 = sequence;
        if (XmlUtils.hasValue(node, "op", String.class))
        {
            // valueOf needs the exact constant name, so an unknown or differently cased op value
            // throws IllegalArgumentException.
            operation = TcpOperation.valueOf(XmlUtils.getValue(node, "op"));
        }
    }

    @Override
    public String toXmlFields(String initial)
    {
        String result = super.toXmlFields(initial);
        // The op element is written only when an operation is set, which matches the reader: it
        // leaves operation null when the element is absent.
        if (operation != null)
        {
            result += initial + "\t<op>" + operation.name() + "</op>\n\r";
        }
        return result;
    }

    @Override
    public void copyTo(Command duplicate)
    {
        super.copyTo(duplicate);
        // The owning sequence is not copied here; the target keeps the one given to its
        // constructor.
        if (duplicate instanceof TcpCommand)
        {
            ((TcpCommand) duplicate).operation = operation;
        }
    }

    public void setAction(TcpOperation op)
    {
        operation = op;
    }

    @Override
    public Command copy()
    {
        return duplicate2();
    }

    @Override
    public Object clone()
    {
        return duplicate2();
    }

    public TcpSequence getOwningSequence()
    {
        return sequence2;
    }

    @Override
    public String toXml(String indent)
    {
        // Serializing clears this command's id on the live object before the fields are written.
        setCommandId(null);
        String result = indent + "<tcpnetcommand>\n\r";
        result += toXmlFields(indent + "\t");
        result += indent + "</tcpnetcommand>\n\r";
        return result;
    }

    @Override
    public EditableItem getEditItem() {
        return new TcpCommandEditor(this);
    }

    public TcpOperation getOperation()
    {
        return operation;
    }

    @Override
    public SequenceCommand duplicate()
    {
        return duplicate2();
    }

    public TcpCommand duplicate2()
    {
        TcpCommand result = new TcpCommand(getRemote(), getOwningSequence());
        copyTo(result);
        return result;
    }

}
