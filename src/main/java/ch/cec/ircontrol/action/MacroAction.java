/*
 * Runs a macro picked by id. The id comes from an "id" child element and is written back
 * unescaped. At run time the control registry is asked for the macro, falling back to a macro
 * object kept from construction or an earlier run. Each run executes a fresh copy of the macro
 * with this action's group. isSupported always returns false.
 */
package ch.cec.ircontrol.action;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class MacroAction extends Action {

	private String macroId;
	/**
	 * Set by the Macro constructor or by run2, and shared with copies through onEvent.
	 */
	private Macro macro = null;

	public MacroAction() {
		super("");
	}

	public MacroAction(Macro macro) {
		super("");
		this.macro = macro;
		setEnabled(true);
	}

	public MacroAction(Node parent) {
		super(parent);
		try {
			macroId = XmlUtils.getChildText(parent, "id");
		} catch (Exception e) {
			setEnabled(false);
		}
	}

	@Override
	public void onEvent(Action event) {
		super.onEvent(event);
		if (event instanceof MacroAction) {
			MacroAction other = (MacroAction) event;
			other.macroId = this.macroId;
			other.macro = this.macro;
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
		// The id is written as it stands; a null id becomes the text null.
		ret += indent + "<id>" + macroId + "</id>" + cr;
		return ret;
	}

	public void setMacroId(String name) {
		macroId = name;
	}

	@Override
	public void run2() {
		Macro m = ControlRegistry.getInstance().findMacro(macroId);
		// A registry hit replaces the held macro, while a miss keeps the previous one, so an
		// action built from a Macro object still runs without an id.
		if (m != null) {
			macro = m;
		}

		if (macro != null) {
			// The fresh copy is stored back in the field, so a later run without a registry hit
			// copies this copy.
			macro = macro.copy();
			macro.executeWith(this.getGroup());
		}
	}

	@Override
	public String getTypeName() {
		return "Macro";
	}

	@Override
	public String getDisplayName() {
		return "Macro Action";
	}

	@Override
	public boolean isSupported() {
		return false;
	}

	@Override
	public Action copy() {
		// onEvent passes on the id and the same macro reference; the Macro itself is not copied
		// here.
		MacroAction copy = new MacroAction();
		this.onEvent(copy);
		return copy;
	}

	@Override
	public ActionEditor createEditor() {
		return newEditor();
	}

	@Override
	public EditableItem getEditItem() {
		return newEditor();
	}

	public String getMacroId() {
		return macroId;
	}

	public Macro getMacro() {
		return macro;
	}

	public MacroActionEditor newEditor() {
		return new MacroActionEditor(this);
	}
}
