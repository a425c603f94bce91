/*
 * Sends one command string to a named device through the control registry. The device and command
 * are read from the "device" and "command" child elements of an XML node, and innerXml writes them
 * back escaped. If reading them throws, the action is kept but disabled. Copies are made by
 * constructing a new instance and then calling onEvent on the source, which pushes the base-class
 * state and both fields into the copy.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class HttpAction extends Action implements DeviceCommand {

	private String device;
	private String command;

	public HttpAction() {
		// default constructor for XML parser
	}

	public HttpAction(String name, String command) {
		super("");
		this.device = name;
		this.command = command;
	}
	
	public HttpAction(Node parent) {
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
		// onEvent writes from this action into the argument, so the argument is the target of the
		// copy, not its source.
		if (event instanceof HttpAction) {
			HttpAction other = (HttpAction) event;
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
		// A non-empty indent puts a line break after each element; an empty indent keeps all
		// output on one line.
		if (indent.length() > 0)
			cr = "\n\r";
		ret += indent + "<device>" + StringUtils.escape(device) + "</device>" + cr;
		ret += indent + "<command>" + StringUtils.escape(command) + "</command>" + cr;
		return ret;
	}

	public void setCommand(String name) {
		command = name;
	}

	@Override
	protected void run2() {
		// The device name is looked up directly; a miss is logged as a configuration error and
		// nothing is sent.
		Device2 ir = ControlRegistry.getInstance().findDevice(getDevice());
		if (ir != null) {
			// The command is passed as a one-element argument array.
			ir.executeCommand(this, new String[] { command });
		} else {
			Log.logError("Invalid device configuration in HTTPAction " + getDevice() + "/" + command, LogCategory.CONFIGURATION);
		}
	}

	@Override
	public void setDevice(String name) {
		device = name;
	}

	@Override
	public String getTypeName() {
		return "HTTP";
	}

	@Override
	public String getDisplayName() {
		return "HTTP Action";
	}

	@Override
	public Action copy() {
		// The constructor sets device and command, and onEvent then also copies the base-class
		// state, so the copy matches this action.
		HttpAction copy = new HttpAction(this.device, this.command);
		this.onEvent(copy);
		return copy;
	}

	@Override
	public ActionEditor createEditor() {
		return new HttpActionEditor(this);
	}

	@Override
	public ch.cec.ircontrol.controls.EditableItem getEditItem() {
		return createEditor();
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
