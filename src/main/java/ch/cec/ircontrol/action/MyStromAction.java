/*
 * Sends one command to a named device, in the same way as the other device actions, but resolves
 * the device with findDeviceOfType. The device and command come from "device" and "command" child
 * elements, and the action is disabled if reading them throws. innerXml writes both back without
 * escaping. Copies use the default constructor, and onEvent then fills in device and command.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class MyStromAction extends Action implements DeviceCommand {

	private String device;
	private String command;

	public MyStromAction() {
		super("");
	}

	/**
	 * Calls the base no-argument constructor implicitly, while the default constructor passes an
	 * empty string.
	 */
	public MyStromAction(String name, String command) {
		this.device = name;
		this.command = command;
	}

	public MyStromAction(Node parent) {
		super(parent);
		try {
			command = XmlUtils.getChildText(parent, "command");
			device = XmlUtils.getChildText(parent, "device");
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		// Copies from this action into the argument; a subclass instance as target also receives
		// these two fields.
		if (event instanceof MyStromAction) {
			MyStromAction other = (MyStromAction) event;
			other.device = this.device;
			other.command = this.command;
		}
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public String innerXml(String indent) {
		String ret = super.innerXml(indent);
		String cr = "";
		if (indent.length() > 0)
			cr = "\n\r";
		// The values are written without escaping; a null value becomes the text null.
		ret += indent + "<device>" + device + "</device>" + cr;
		ret += indent + "<command>" + command + "</command>" + cr;
		return ret;
	}

	public void setCommand(String name) {
		command = name;
	}

	@Override
	public void run2() {
		// The local variable shadows the device field, so the field is read through this.
		Device2 device = ControlRegistry.getInstance().findDeviceOfType(this.device, Device2.class);
		if (device != null) {
			// The command is passed as a one-element argument array.
			device.executeCommand(this, new String[] { command });
		} else {
			Log.logError("Invalid device configuration in MyStromAction " + this.device + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	@Override
	public void setDevice(String name) {
		device = name;
	}

	@Override
	public String getTypeName() {
		return "MyStrom";
	}

	@Override
	public String getDisplayName() {
		return "MyStrom Action";
	}

	@Override
	public Action copy() {
		// Built through the default constructor, and onEvent fills in the fields; subclasses
		// override copy to keep their own type.
		MyStromAction copy = new MyStromAction();
		this.onEvent(copy);
		return copy;
	}

	@Override
	public ActionEditor createEditor() {
		return newEditor();
	}

	@Override
	public ch.cec.ircontrol.controls.EditableItem getEditItem() {
		return newEditor();
	}

	public MyStromActionEditor newEditor() {
		return new MyStromActionEditor(this);
	}

	@Override
	public String getDevice() {
		return device;
	}

	@Override
	public String getCommand() {
		return command;
	}

}
