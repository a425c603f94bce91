package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * A command of a device, identified by its command id. It is stored in the device's XML as a
 * command element; subclasses add their own fields through toXmlFields.
 */
public abstract class Command implements Cloneable {

	private String commandId;
	private Device2 remote;

	public Command(Device2 remote) {
		this.remote = remote;
	}

	/**
	 * Reads the command id; subclasses read their own fields from the same node.
	 */
	public Command(Device2 remote, Node node) {
		this.remote = remote;
		// The id stays null when the element is missing, and toXmlFields then omits it.
		if (XmlUtils.hasValue(node, "id", String.class)) {
			commandId = XmlUtils.getString(node, "id");
		}
	}

	/**
	 * Builds the action that runs this command from a control, or null where the command has no
	 * action of its own.
	 */
	public abstract Action createModel();

	public abstract Command copy();

	@Override
	public abstract Object clone();

	public abstract EditableItem getEditItem();

	/**
	 * Copies the base fields into the target; subclasses add their own fields.
	 */
	public void copyTo(Command target) {
		// The remote device is shared with the target, not copied.
		target.commandId = commandId;
		target.remote = remote;
	}

	public String toXml(String indent) {
		// Each line ends in "\n\r", and the fields are indented one tab deeper than the element.
		String result = indent + "<command>\n\r";
		result += toXmlFields(indent + "\t");
		result += indent + "</command>\n\r";
		return result;
	}

	/**
	 * Writes the id only when one is set.
	 */
	public String toXmlFields(String indent) {
		String result = "";
		if (commandId != null) {
			result += indent + "<id>" + commandId + "</id>\n\r";
		}
		return result;
	}

	public String getCommandId() {
		return commandId;
	}

	public void setCommandId(String commandId) {
		this.commandId = commandId;
	}

	/**
	 * Name and display name are the command id, so setName changes the id.
	 */
	public String getName() {
		return getCommandId();
	}

	public void setName(String name) {
		setCommandId(name);
	}

	public String getDisplayName() {
		return getCommandId();
	}

	public Device2 getRemote() {
		return remote;
	}

	public void setRemote(Device2 remote) {
		this.remote = remote;
	}

	/**
	 * The target device is the remote itself.
	 */
	public Device2 getTargetDevice() {
		return remote;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
