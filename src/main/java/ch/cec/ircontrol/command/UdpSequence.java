/*
 * A command that carries one UDP payload string for a device. It reads the payload from an
 * optional udp element, always writes it back escaped, builds a GenericDeviceAction from the
 * device's gateway id and its own id, and copies itself through duplicate.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class UdpSequence extends Command
{
    private String sequence;

    public UdpSequence(Device2 device)
    {
        super(device);
    }

    public UdpSequence(Device2 parent, Node node)
    {
        super(parent, node);
        if (XmlUtils.hasValue(node, "udp", String.class))
            sequence = XmlUtils.getValue(node, "udp");
    }

    @Override
    public Action createModel()
    {
        Device2 parent = getRemote();
        return new GenericDeviceAction(parent.getGatewayId(), getCommandId());
    }



    @Override
    public String toXmlFields(String indent)
    {
        String result = super.toXmlFields(indent);
        // The udp element is written even when the sequence is null; its text then depends on what
        // StringUtils.escape returns for null.
        result += indent + "<udp>" + StringUtils.escape(getSequence()) + "</udp>\n\r";
        return result;
    }

    /**
     * This overloads copyTo(Command) rather than overriding it; duplicate reaches it because its
     * argument's static type is UdpSequence.
     */
    public void copyTo(UdpSequence duplicate)
    {
        super.copyTo(duplicate);
        duplicate.sequence = sequence;
    }

    public String getSequence()
    {
        return sequence;
    }

    public void setSequence(String sequence)
    {
        this.sequence = sequence;
    }

    @Override
    public Command copy()
    {
        return duplicate();
    }

    @Override
    public Object clone()
    {
        return duplicate();
    }

    public UdpSequence duplicate()
    {
        UdpSequence result = new UdpSequence(getRemote());
        copyTo(result);
        return result;
    }

    @Override
    public EditableItem getEditItem() {
        return new UdpSequenceEditor(this);
    }


}
