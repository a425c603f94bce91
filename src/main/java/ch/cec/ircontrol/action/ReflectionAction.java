/*
 * Calls a method, chosen by name, on a gateway or device found by id when the action runs. Target,
 * method and an optional value are read from XML child elements, written back by innerXml and
 * copied into other instances by onEvent. If reading the XML fails, the action is disabled instead
 * of throwing. copy builds an empty instance and fills it through onEvent.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.Reflection;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Action that calls a public method of a gateway or device by its name, found through the
 * control registry; with a value the method gets it as its one String argument. It is stored with
 * the action type "Reflection".
 */
public class ReflectionAction extends Action {

	private String target;
	/**
	 * With a value set, the method must take one String; without one, it must take no arguments.
	 */
	private String method;
	/**
	 * Null means a call with no arguments; innerXml then leaves out the value element.
	 */
	private String value;

	public ReflectionAction() {
		super("");
	}

	public ReflectionAction(Node node) {
		super(node);
		try {
			target = XmlUtils.getChildText(node, "target");
			method = XmlUtils.getChildText(node, "method");
			// The value is read only when the node has a value element, so a missing element
			// leaves null and a no-argument call.
			if (XmlUtils.hasValue(node, "value", String.class)) {
				value = XmlUtils.getChildText(node, "value");
			}
		} catch (Exception e) {
			// Any failure disables the action and keeps whatever fields were read before it.
			setEnabled(false);
		}
	}

	@Override
	protected void run2() {
		// Gateways are searched first, so an id held by both a gateway and a device resolves to
		// the gateway.
		Object object = ControlRegistry.getInstance().findGateway(target);
		if (object == null) {
			object = ControlRegistry.getInstance().findDevice(target);
		}
		if (object == null) {
			Log.logError("Invalid target in ReflectionAction " + target + "/" + method, LogCategory.CONFIGURATION);
			// An unknown target is logged as a configuration error and no method is called.
			return;
		}
		if (value == null) {
			Reflection.invokeMethod(object, method, new Class[0], new Object[0], Object.class);
		} else {
			Reflection.invokeMethod(object, method, new Class[] { String.class }, new Object[] { value }, Object.class);
		}
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		if (event instanceof ReflectionAction) {
			ReflectionAction other = (ReflectionAction) event;
			other.target = target;
			other.method = method;
			other.value = value;
		}
	}

	@Override
	public String innerXml(String indent) {
		String ret = super.innerXml(indent);
		String cr = "";
		// An empty indent writes the elements back to back. Any other indent ends each element
		// with "\n\r", e.g. "\t<method>on</method>\n\r".
		if (indent.length() > 0)
			cr = "\n\r";
		ret += indent + "<target>" + target + "</target>" + cr;
		ret += indent + "<method>" + method + "</method>" + cr;
		if (value != null) {
			ret += indent + "<value>" + value + "</value>" + cr;
		}
		return ret;
	}

	@Override
	public String getTypeName() {
		return "Reflection";
	}

	@Override
	public String getDisplayName() {
		return "Reflection Action";
	}

	@Override
	public Action copy() {
		// The copy starts empty and receives target, method and value through onEvent.
		ReflectionAction copy = new ReflectionAction();
		onEvent(copy);
		return copy;
	}

	@Override
	public Object clone() {
		return copy();
	}

	@Override
	public ActionEditor createEditor() {
		// Edited with the base ActionEditor, not a subclass.
		return new ActionEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}
}
