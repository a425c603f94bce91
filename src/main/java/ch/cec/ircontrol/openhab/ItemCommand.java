/*
 * Represents a command on an openHAB item, holding the item name, the command string and an
 * optional type. It is read from and written to XML elements of the same names. createModel()
 * turns it into a ValueAction, and an attached ValueAction answers the state queries.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class ItemCommand extends Command {

    /**
     * Set only through setAction(). While it is null, isActive, isEnabled and isVisible return
     * false.
     */
    private ValueAction action;

    private Device2 device;
    private String itemName;
    private String command;
    private String type;

    public ItemCommand(Device2 remote) {
        super(remote);
        this.device = remote;
    }

    public ItemCommand(Device2 remote, Node element) {
        super(remote, element);
        this.itemName = XmlUtils.getElement(element, "itemName");
        this.command = XmlUtils.getElement(element, "command");
        // Type is optional; a null or empty type is also left out when writing XML.
        if (XmlUtils.hasElement(element, "type", String.class)) {
            this.type = XmlUtils.getElement(element, "type");
        }
        this.device = remote;
    }

    @Override
    public Action createModel() {
        // Uses the device's gateway id, not the item name, as the action's device.
        return new ValueAction(device.getGatewayId(), command);
    }

    @Override
    public EditableItem getEditItem() {
        return null;
    }

    @Override
    public String toXmlFields(String indent) {
        String xml = super.toXmlFields(indent);
        // Lines end with "\n\r", matching the other XML writers in this package.
        xml += indent + "<itemName>" + itemName + "</itemName>\n\r";
        xml += indent + "<command>" + command + "</command>\n\r";
        if (type != null && type.length() != 0) {
            xml += indent + "<type>" + type + "</type>\n\r";
        }
        return xml;
    }

    public void setAction(ValueAction action) {
        this.action = action;
    }

    /**
     * Copies only the item fields; the attached action is not carried over to the target.
     */
    public void copyTo(ItemCommand target) {
        super.copyTo(target);
        target.itemName = itemName;
        target.command = command;
        target.type = type;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String name) {
        itemName = name;
    }

    @Override
    public Command copy() {
        return duplicate();
    }

    @Override
    public Object clone() {
        return duplicate();
    }

    public String getCommand() {
        return command;
    }

    public String getType() {
        return type;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public void setType(String type) {
        this.type = type;
    }

    public ValueAction getAction() {
        return action;
    }

    /**
     * Each of these three delegates to a different mode method of the attached action.
     */
    public boolean isActive() {
        if (action != null) {
            return action.isTimedMode();
        }
        return false;
    }

    public boolean isEnabled() {
        if (action != null) {
            return action.isComplexMode();
        }
        return false;
    }

    public boolean isVisible() {
        if (action != null) {
            return action.consumePending();
        }
        return false;
    }

    public boolean isSelectable() {
        return action.isFinished();
    }

    public ItemCommand duplicate() {
        // Built on the same remote, so the copy's device equals this one's.
        ItemCommand newCommand = new ItemCommand(getRemote());
        copyTo(newCommand);
        return newCommand;
    }
}
