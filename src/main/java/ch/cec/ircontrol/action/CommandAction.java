package ch.cec.ircontrol.action;

import android.app.Activity;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.ImageCache;
import ch.cec.ircontrol.ControlHost;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Action that runs one of the app's own commands, stored with the action type "COMMAND". The
 * command is kept by its label; argument and value are its operands, for example the name and
 * value of an event.
 */
public class CommandAction extends Action {

	/**
	 * The label, not the constant name, is what gets stored and matched, so changing a label
	 * breaks saved configurations.
	 */
	public enum CommandType {
		/**
		 * Fires the event named by the argument with the value, sent by the control the action
		 * belongs to.
		 */
		SendEvent("sendevent"),
		/**
		 * Reads the dynamic property the argument names and fires its value as an event of its
		 * host.
		 */
		fireDynamicProperty("firedynamicproperty"),
		/**
		 * Hands the argument and value to the page that is shown, as an event of that page only.
		 */
		setPageParameter("setpageparameter");

		private String label;

		CommandType(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		/**
		 * Null for a label that names no command.
		 */
		public static CommandType fromLabel(String label) {
			for (CommandType type : values()) {
				// Exact, case-sensitive match; a null label finds nothing.
				if (type.label.equals(label)) {
					return type;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			return label;
		}
	}

	private String command;
	private String argument;
	private String value;
	private ArrayList<String> parameters = new ArrayList<String>();

	public CommandAction() {
		super("");
	}

	/**
	 * A failed read of the child elements disables the action instead of propagating the
	 * exception.
	 */
	public CommandAction(Node node) {
		super(node);
		try {
			command = XmlUtils.getChildText(node, "command");
			// Argument and value stay null when their element is absent, and innerXml then leaves
			// them out again.
			if (XmlUtils.hasValue(node, "argument", String.class)) {
				argument = XmlUtils.getChildText(node, "argument");
			}
			if (XmlUtils.hasValue(node, "value", String.class)) {
				value = XmlUtils.getChildText(node, "value");
			}
			for (Node parameter : XmlUtils.getChildNodes(node, "parameter")) {
				parameters.add(XmlUtils.getText(parameter));
			}
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	protected void run2() {
		// An unknown command is logged and skipped; the action stays enabled.
		CommandType type = CommandType.fromLabel(command);
		if (type == null) {
			Log.logError("Unknown command in CommandAction " + command, LogCategory.CONFIGURATION);
			return;
		}
		switch (type) {
		case SendEvent:
			// The sender is the context, which is the element id of the control the action runs
			// in.
			EventDispatcher.fire(new Event(getContext(), argument, value));
			break;
		case fireDynamicProperty:
			DynamicProperty property = new DynamicProperty(argument);
			// The event is sent from the property's host, not from the control that runs the
			// action.
			EventDispatcher.fire(new Event(property.getHost(), property.getPath(), ImageCache.resolveServiceValue(property)));
			break;
		case setPageParameter:
			Activity activity = IRControlApplication.getCurrentActivity();
			// When the shown activity hosts no page, the command is skipped without a log entry.
			if (activity instanceof ControlHost && ((ControlHost) activity).getPageController() != null) {
				((ControlHost) activity).getPageController().onEvent(new Event(null, argument, value));
			}
			break;
		}
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		if (event instanceof CommandAction) {
			CommandAction other = (CommandAction) event;
			other.command = command;
			other.argument = argument;
			other.value = value;
			// A new list, so that changing the parameters of one action leaves the other
			// untouched.
			other.parameters = new ArrayList<String>(parameters);
		}
	}

	@Override
	public String innerXml(String indent) {
		String ret = super.innerXml(indent);
		String cr = "";
		if (indent.length() > 0)
			cr = "\n\r";
		// The command is written unescaped; an unset command is written as the text "null".
		ret += indent + "<command>" + command + "</command>" + cr;
		if (argument != null) {
			ret += indent + "<argument>" + StringUtils.escape(argument) + "</argument>" + cr;
		}
		if (value != null) {
			ret += indent + "<value>" + StringUtils.escape(value) + "</value>" + cr;
		}
		for (String parameter : parameters) {
			ret += indent + "<parameter>" + StringUtils.escape(parameter) + "</parameter>" + cr;
		}
		return ret;
	}

	@Override
	public String getTypeName() {
		return "COMMAND";
	}

	@Override
	public String getDisplayName() {
		return "Command Action";
	}

	@Override
	public Action copy() {
		CommandAction copy = new CommandAction();
		onEvent(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public ActionEditor createEditor() {
		return new CommandActionEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public String getArgument() {
		return argument;
	}

	public void setArgument(String argument) {
		this.argument = argument;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * A null array throws only after the list has already been cleared.
	 */
	public void setParameters(String[] parameters) {
		this.parameters.clear();
		for (String parameter : parameters) {
			this.parameters.add(parameter);
		}
	}
}
