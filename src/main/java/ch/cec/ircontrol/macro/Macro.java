/*
 * Holds a named, ordered list of actions that can be read from an XML node, written back as XML,
 * copied and run. Running copies each action first, so setGroup only ever touches a copy and never
 * a stored action. copy and copyTo share the same per-action copy. The setup controller is
 * runtime-only and is left out of the XML, and editing goes through a MacroListEditor built on
 * each request.
 */
package ch.cec.ircontrol.macro;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.EditItemHolder;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.PageController;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class Macro implements EditItemHolder {

    private ArrayList<Action> actions = new ArrayList<>();
    private String macroId;

    // runtime data not saved
    private SetupMode controller;

    public Macro() {
    }

    public Macro(String macro) {
        macroId = macro;
    }

    /**
     * Reads the id from the "id" attribute and then each child "Action" element in order, skipping
     * nodes or actions that come back null. Any exception ends the loop silently, keeping the id
     * and the actions added so far.
     */
    public Macro(Node node) {
        try {
            macroId = XmlUtils.getAttribute(node, "id");

            Node[] actionNodes = XmlUtils.getChildNodes(node, "Action");
            for (Node n : actionNodes) {
                if (n != null) {
                    Action a = PageController.createAction(n);
                    if (a != null) {
                        actions.add(a);
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public String getMacroId() {
        return macroId;
    }

    public void addAction(Action a) {
        if (a != null) {
            actions.add(a);
        }
    }

    /**
     * Sets dest's id and appends copies of these actions after whatever dest already holds, so
     * copying into a non-empty macro merges the two lists. A null dest fails the instanceof test
     * and nothing happens.
     */
    public void copyTo(Macro dest) {
        if (dest instanceof Macro) {
            dest.macroId = macroId;
            for (Action a : actions) {
                dest.addAction(a.copy());
            }
        }
    }

    public void setController(SetupMode controller) {
        this.controller = controller;
    }

    public void setMacroId(String macroId) {
        this.macroId = macroId;
    }

    public void execute() {
        executeWith(null);
    }

    /**
     * Runs a fresh copy of each action in list order. The group is overridden only when
     * StringUtils.isEmpty rejects groupValue, so a null value from execute keeps each stored
     * group.
     */
    public void executeWith(String groupValue) {
        Log.logDebug("Processing Macro " + getMacroId(), LogCategory.CORE);
        for (Action a : actions) {
            Action action = a.copy();
            if (!StringUtils.isEmpty(groupValue))
                action.setGroup(groupValue);
            action.execute();
        }
    }

    public String getTypeName() {
        return "Macro Action";
    }

    /**
     * Children are indented two tabs below the Macro tag, and each line ends in "\n\r".
     */
    public String toXml(String prefix) {
        String ret = prefix + "<Macro>\n\r";
        ret += prefix + "\t<id>" + macroId + "</id>\n\r";
        for (Action a : actions) {
            ret += a.toXml(prefix + "\t\t");
        }
        ret += prefix + "</Macro>\n\r";
        return ret;
    }

    public Object clone() {
        return copy();
    }

    public Action[] getActions() {
        return actions.toArray(new Action[actions.size()]);
    }

    public void clearActions() {
        actions.clear();
    }

    /**
     * Two macros count as equal when their ids are equal, whatever actions they hold.
     */
    public boolean equals(Object obj) {
        if (obj instanceof Macro)
            return ((Macro) obj).getMacroId().equals(this.getMacroId());
        return super.equals(obj);
    }

    public Macro copy() {
        Macro ret = new Macro();
        copyTo(ret);
        return ret;
    }

    public MacroListEditor createWrapper() {
        return new MacroListEditor(this);
    }

    public SetupMode getController() {
        return controller;
    }

    @Override
    public EditableItem getEditItem() {
        return createWrapper();
    }

    public String toString() {
        return macroId;
    }
}
