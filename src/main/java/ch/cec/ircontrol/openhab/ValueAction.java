/*
 * An IR-style action for openHAB that adds an optional value to the device and command of the base
 * action. The value is read from and written to a <value> element. Both editor entry points return
 * a new ActionEditor bound to this action.
 */
package ch.cec.ircontrol.openhab;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class ValueAction extends IrAction {

    private String value;

    public ValueAction() {

    }

    public ValueAction(String device, String command) {
        super(device, command);
    }

    public ValueAction(Node element) {
        super(element);
        if (XmlUtils.hasElement(element, "value", String.class)) {
            value = XmlUtils.getElement(element, "value");
        }
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String getTypeName() {
        return "OpenHAB";
    }

    @Override
    public String getDisplayName() {
        return "openHAB Action";
    }

    @Override
    public String innerXml(String indent) {
        String xml = super.innerXml(indent);

        String nl = "";
        // A line break follows the element only when the output is indented, so flat output stays
        // on one line.
        if (indent.length() > 0) {
            nl = "\n\r";
        }
        // An empty value writes no element; reading it back then gives a null value.
        if (value != null && value.length() > 0) {
            xml += indent + "<value>" + value + "</value>" + nl;
        }
        return xml;
    }

    @Override
    public void onEvent(Action action) {
        // Copies this action's value into the given action after the base class has handled it;
        // duplicate() uses this to carry the value over.
        super.onEvent(action);
        ((ValueAction)action).value = value;
    }

    public ActionEditor createEditor2() {
        return new ActionEditor(this);
    }

    @Override
    public Object clone() {
        return duplicate();
    }

    @Override
    public Action copy() {
        return duplicate();
    }

    @Override
    public ch.cec.ircontrol.action.ActionEditor createEditor() {
        return createEditor2();
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor2();
    }

    @Override
    public IrAction duplicate() {
        // The copy gets the same device and command, and onEvent() then adds the value.
        ValueAction copy = new ValueAction(getDevice(), getCommand());
        onEvent(copy);
        return copy;
    }
}
