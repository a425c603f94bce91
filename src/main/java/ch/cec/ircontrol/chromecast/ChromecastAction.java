/*
 * An IR action for Chromecast that adds an optional string value, read from and written to the
 * action's XML. Copies made through createCopy, clone, copy or duplicate all start blank and get
 * the base state and the value through onEvent. createEditor and getEditItem hand the action to a
 * ChromecastActionEditor.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class ChromecastAction extends IrAction {

	private String value;

	public ChromecastAction() {
		super();
	}

	public ChromecastAction(Node anAction) {
		super(anAction);
		// The value child is optional; without it value stays null and innerXml writes no value
		// element.
		if (XmlUtils.hasChild(anAction, "value",String.class)) {
			value = XmlUtils.getString(anAction, "value");
		}
  
		// A stored device id with the CC- prefix loses it, so CC-kitchen is kept as kitchen.
		if (getDevice() != null && getDevice().startsWith("CC-")) {
			setDevice(getDevice().substring(3));
		}
	}

	public String getValue() {
		return value;
	}
	public ChromecastAction createCopy() {
		ChromecastAction newCopy = new ChromecastAction();
		onEvent(newCopy);		
		return newCopy;
	}
	@Override
	public void onEvent(Action theNewAction) {
		super.onEvent(theNewAction);
		
		if (theNewAction instanceof ChromecastAction) {
			((ChromecastAction)theNewAction).value = value;
		}
		
	}	
	@Override
	public Object clone() {
		
		return createCopy();
	}

	@Override
	public String innerXml(String theTabs) {
		String xml = super.innerXml(theTabs);
		if (value != null && value.length() > 0) {
			xml += "<value>"+StringUtils.escape(value)+"</value>\n\r";
		}
		return xml;
	}

	public void setValue(String theValue) {
		value = theValue;
	}

	@Override
	public String getTypeName() {
		return "ChromeCast";
	}

	@Override
	public String getDisplayName() {
		return "Chromecast Action";
	}

	@Override
	public Action copy() {		
		return createCopy();
	}
	
	@Override
	public ActionEditor createEditor() {
		return new ChromecastActionEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}

	@Override
	public IrAction duplicate() {		
		return createCopy();		
	}


}
