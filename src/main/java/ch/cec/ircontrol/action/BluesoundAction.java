package ch.cec.ircontrol.action;

import ch.cec.ircontrol.bluesound.BluesoundGatewayDevice;
import ch.cec.ircontrol.bluesound.BluesoundSystem;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Action that has a Bluesound system run one operation (Play, Stop, Volume, AddAlbum...) with a
 * list of named parameters; a name may occur more than once. On execute the action is handed to
 * the system as a BluesoundGatewayDevice command, and the system passes it to the player named by
 * the "device" parameter or to its working player.
 */
public class BluesoundAction extends Action {

	/**
	 * One named parameter of the operation.
	 */
	public static class Parameter {
		private String name;
		private String value;

		public Parameter(String name, String value) {
			this.name = name;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getValue() {
			return value;
		}

		public void setValue(String value) {
			this.value = value;
		}

		@Override
		public String toString() {
			return name + "=" + value;
		}
	}

	private String system;
	private String operation;
	private String description;
	private ArrayList<Parameter> parameters = new ArrayList<Parameter>();

	public BluesoundAction() {
		super("");
	}

	public BluesoundAction(String system, String operation) {
		super("");
		this.system = system;
		this.operation = operation;
	}

	/**
	 * A failed read of the child elements disables the action instead of propagating the
	 * exception.
	 */
	public BluesoundAction(Node node) {
		super(node);
		try {
			system = XmlUtils.getChildText(node, "system");
			operation = XmlUtils.getChildText(node, "operation");
			// One Parameter per parameter element, in document order, repeated names included.
			for (Node parameter : XmlUtils.getChildNodes(node, "parameter")) {
				parameters.add(new Parameter(XmlUtils.getString(parameter, "name"), XmlUtils.getString(parameter, "value")));
			}
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	protected void run2() {
		// Null when no gateway of that name is a BluesoundSystem.
		BluesoundSystem gateway = ControlRegistry.getInstance().findGatewayOfType(system, BluesoundSystem.class);
		if (gateway != null) {
			// The command carries this action itself, so the system reads its parameters as they
			// are when it runs the command.
			gateway.enqueueCommand(null, new BluesoundGatewayDevice(null, this));
		} else {
			Log.logError("Invalid Bluesound System in BluesoundAction " + system + "/" + operation, LogCategory.CONFIGURATION);
		}
	}

	/**
	 * Called once the system has handled the action; subclasses use it to refresh what shows its
	 * result.
	 */
	public void reset() {
	}

	@Override
	public void onEvent(Action event) {
		// The target's list is cleared and refilled with new Parameter objects. It ends with
		// exactly these parameters, and editing them leaves this action unchanged.
		super.onEvent(event);
		if (event instanceof BluesoundAction) {
			BluesoundAction other = (BluesoundAction) event;
			other.system = system;
			other.operation = operation;
			other.parameters.clear();
			for (Parameter parameter : parameters) {
				other.parameters.add(new Parameter(parameter.getName(), parameter.getValue()));
			}
		}
	}

	@Override
	public String innerXml(String indent) {
		String ret = super.innerXml(indent);
		String cr = "";
		// With an empty indent the elements are written on one line; otherwise "\n\r" follows
		// each.
		if (indent.length() > 0)
			cr = "\n\r";
		ret += indent + "<system>" + system + "</system>" + cr;
		ret += indent + "<operation>" + operation + "</operation>" + cr;
		for (Parameter parameter : parameters) {
			// Each parameter becomes its own element, even for repeated names, so reading it back
			// restores duplicates and order.
			ret += indent + "<parameter><name>" + StringUtils.escape(parameter.getName()) + "</name><value>" + StringUtils.escape(parameter.getValue()) + "</value></parameter>" + cr;
		}
		return ret;
	}

	public void addParameter(String name, String value) {
		parameters.add(new Parameter(name, value));
	}

	/**
	 * Removes every parameter of that name.
	 */
	public void removeParameter(String name) {
		// Going backwards means a removal never shifts an entry not yet checked.
		for (int i = parameters.size() - 1; i >= 0; i--) {
			if (parameters.get(i).getName().equals(name)) {
				parameters.remove(i);
			}
		}
	}

	public void clearParameters() {
		parameters.clear();
	}

	public Parameter[] getParameters() {
		// A new array each call, but its Parameter objects are the action's own, so setValue on
		// one changes the action.
		return parameters.toArray(new Parameter[parameters.size()]);
	}

	/**
	 * A new parameter that is not yet part of the action.
	 */
	public Parameter newParameter(String name, String value) {
		return new Parameter(name, value);
	}

	/**
	 * The value of the first parameter of that name, or null.
	 */
	public String getParameterValue(String name) {
		for (Parameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				return parameter.getValue();
			}
		}
		return null;
	}

	/**
	 * All values of that name in list order; an empty array when there are none.
	 */
	public String[] getParameterValues(String name) {
		ArrayList<String> values = new ArrayList<String>();
		for (Parameter parameter : parameters) {
			if (parameter.getName().equals(name)) {
				values.add(parameter.getValue());
			}
		}
		return values.toArray(new String[values.size()]);
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	/**
	 * The text the system reports back for the operation.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getTypeName() {
		return "Bluesound";
	}

	@Override
	public String getDisplayName() {
		return "Bluesound Action";
	}

	@Override
	public Action copy() {
		BluesoundAction copy = new BluesoundAction();
		// The copy is filled through onEvent, so copy and onEvent always carry the same fields.
		onEvent(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public ActionEditor createEditor() {
		return new DeviceSetupPage(this);
	}

	@Override
	public EditableItem getEditItem() {
		// A new editor on every call.
		return createEditor();
	}
}
