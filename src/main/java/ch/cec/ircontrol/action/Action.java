package ch.cec.ircontrol.action;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Base of all actions a control or macro runs. An action is stored as an Action element whose
 * type attribute names the subclass; trigger, widget state and delay are attributes, the
 * subclass fields are child elements written by innerXml.
 */
public abstract class Action implements Cloneable {

	private String trigger;
	private String widgetState;
	/**
	 * Milliseconds slept on the caller's thread before run2. Zero or less means no wait, and no
	 * delay attribute is written.
	 */
	private int delay = 0;
	private boolean enabled = true;

	/**
	 * Runtime data, not saved: the group or context the action runs in (the element id of its
	 * control, the value of a wheel, the home widget).
	 */
	private String context;
	/**
	 * Set for actions that must not be recorded into a macro.
	 */
	private boolean executed = false;

	public Action() {
	}

	public Action(String trigger) {
		this.trigger = trigger;
	}

	/**
	 * A delay that is not a number leaves the action disabled.
	 */
	public Action(Node node) {
		try {
			trigger = XmlUtils.getOptionalAttribute(node, "trigger");
			widgetState = XmlUtils.getOptionalAttribute(node, "widgetstate");
			String delayText = XmlUtils.getOptionalAttribute(node, "delay");
			// An absent or empty delay keeps 0. A value that is not a number throws, and the
			// action is disabled with whatever was read before it.
			if (delayText != null && delayText.length() > 0) {
				delay = Integer.parseInt(delayText);
			}
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	protected abstract void run2();

	public abstract String getTypeName();

	public abstract String getDisplayName();

	public abstract Action copy();

	@Override
	public abstract Object clone();

	public abstract ActionEditor createEditor();

	public abstract EditableItem getEditItem();

	/**
	 * Whether a macro recorder may record this action.
	 */
	public boolean isSupported() {
		return true;
	}

	/**
	 * Runs the action on the caller's thread, after its delay. A running macro recording gets a
	 * copy of it unless it was marked executed.
	 */
	public void execute() {
		if (!enabled) {
			Log.logWarning("Disabled " + getTypeName() + " action not executed", LogCategory.ACTION);
			return;
		}
		// The action is recorded before the delay and before run2, so a macro gets it even when
		// run2 then fails.
		if (!executed) {
			MacroRecorder.getInstance().recordAction(this);
		}
		if (delay > 0) {
			ThreadPool.sleepMillis(delay);
		}
		run2();
	}

	public void markExecuted() {
		executed = true;
	}

	/**
	 * Copies the base fields of this action into the target; subclasses copy their own fields
	 * after calling this.
	 */
	public void onEvent(Action target) {
		// context is copied although it is never saved, so a copy runs in the same group. executed
		// is not copied, so a copy can be recorded again.
		target.trigger = trigger;
		target.widgetState = widgetState;
		target.delay = delay;
		target.enabled = enabled;
		target.context = context;
	}

	public String toXml(String indent) {
		String cr = "";
		String sp = "";
		// An empty indent gives one line of XML. Otherwise every line ends with \n\r and the child
		// elements are indented one tab further.
		if (indent.length() > 0) {
			cr = "\n\r";
			sp = "\t";
		}
		String xml = indent + "<Action type=\"" + getTypeName() + "\"";
		if (trigger != null && trigger.length() > 0)
			xml += " trigger=\"" + trigger + "\"";
		if (widgetState != null && widgetState.length() > 0)
			xml += " widgetstate=\"" + widgetState + "\"";
		if (delay > 0)
			xml += " delay=\"" + delay + "\"";
		xml += ">" + cr;
		xml += innerXml(indent + sp);
		xml += indent + "</Action>" + cr;
		return xml;
	}

	/**
	 * The child elements of the Action element; the base has none.
	 */
	public String innerXml(String indent) {
		return "";
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getTrigger() {
		return trigger;
	}

	public void setTrigger(String trigger) {
		this.trigger = trigger;
	}

	public String getWidgetState() {
		return widgetState;
	}

	public int getDelay() {
		return delay;
	}

	/**
	 * Group and context are the same field.
	 */
	public String getGroup() {
		return context;
	}

	public void setGroup(String group) {
		this.context = group;
	}

	public String getContext() {
		return context;
	}

	public void setContext(String context) {
		this.context = context;
	}

	@Override
	public String toString() {
		return getDisplayName();
	}
}
