/*
 * An ordered list of TCP steps for one device, stored as a Command. Steps come from tcpnetcommand
 * child elements or are set in bulk by an editor, are written back in the same order, and are
 * duplicated one by one when the sequence is copied. getCommands hands out a snapshot array of the
 * same step objects.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.TcpDeviceGateway;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class TcpSequence extends Command
{
    private Action target;
    private ArrayList<TcpCommand> commands = new ArrayList<>();

    public TcpSequence(Device2 parent)
    {
        super(parent);
    }

    public TcpSequence(TcpDeviceGateway tcpDeviceGateway, Node node)
    {
        super(tcpDeviceGateway, node);


        // Child steps are added in document order, and each one points back to this sequence as
        // its owner.
        Node[] childs = XmlUtils.getChildNodes(node, "tcpnetcommand");
        for (Node child : childs)
            commands.add(new TcpCommand(tcpDeviceGateway, this, child));
        // a node with its own op element also describes a single command
        if (XmlUtils.hasValue(node, "op", String.class))
        {
            commands.add(new TcpCommand(tcpDeviceGateway, this, node));
        }
    }

    @Override
    public Action createModel()
    {
        return null;
    }

    @Override
    public String toXmlFields(String multi)
    {
        String result = super.toXmlFields(multi);
        for (TcpCommand command : commands)
            result += command.toXml(multi+"\t");
        return result;
    }

    public void setTarget(Action target)
    {
        this.target = target;
    }



    @Override
    public void copyTo(Command duplicate)
    {
        super.copyTo(duplicate);
        // Steps are appended to the target's list rather than replacing it, so a fresh target from
        // copy ends up with exactly these steps.
        if (duplicate instanceof TcpSequence)
        {
            for (TcpCommand c : commands)
                ((TcpSequence)duplicate).commands.add(c.duplicate2());
        }
    }

    public void setCommands(TcpCommand[] commands)
    {
        this.commands.clear();
        // Replaces all steps with the array's contents in order; a null array throws from
        // Arrays.asList.
        this.commands.addAll(Arrays.asList(commands));
    }

    public Action getTarget()
    {
        return target;
    }

    @Override
    public Command copy()
    {
        TcpSequence result = new TcpSequence(getRemote());
        copyTo(result);
        return result;
    }

    @Override
    public Object clone()
    {
        return copy();
    }

    public TcpCommand[] getCommands()
    {
        return commands.toArray(new TcpCommand[commands.size()]);
    }


    @Override
    public EditableItem getEditItem() {
        return new TcpSequenceEditor(this);
    }
}
