/*
 * Device that switches a power outlet through a UDP gateway, with its commands generated from a
 * configurable model rather than edited one by one. The XML constructor reads a model element,
 * picks the command class from its type attribute and calls createCommands, which asks the model
 * to build the on, off and optional reset sequences. setModel and rehashCommands rebuild those
 * sequences, and headerToXml writes the model type and the model's own XML back out in the shape
 * the constructor reads.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.UdpSequence;
import ch.cec.ircontrol.ir.commands.GroupCommand;
import ch.cec.ircontrol.ir.commands.GroupCommandVariant;
import ch.cec.ircontrol.ir.commands.IrCommand;
import ch.cec.ircontrol.ir.commands.RandomSelectorCommand;
import ch.cec.ircontrol.ir.commands.SelectorCommand;
import ch.cec.ircontrol.ir.commands.SelectorCommandVariant;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.controls.EditableItem;

import org.w3c.dom.Node;

public class IntertechnoPowerDevice extends UdpDeviceGateway {

    private UdpSequence onCommand;
    private UdpSequence offCommand;
    private UdpSequence resetCommand;
    /**
     * Kept separately from model and written as the type attribute; setModel does not update it,
     * so callers set both.
     */
    private String modelType;
    private IrCommand model;

    public IntertechnoPowerDevice() {
    }

    public IntertechnoPowerDevice(Node node) {
        super(node);
        Node element = XmlUtils.findChild(node, "model");
        if (element != null) {
            modelType = XmlUtils.getAttribute(element, "type");
            // An unknown or missing type leaves the model null, and createCommands then creates no
            // sequences.
            if ("CMR-1000".equals(modelType))
                model = new GroupCommand(element);
            else if ("ITL-500".equals(modelType))
                model = new RandomSelectorCommand(element);
            else if ("ITLR-7000".equals(modelType) || "ITR-7000".equals(modelType))
                model = new SelectorCommandVariant(element);
            else if ("ITR-3500".equals(modelType))
                model = new GroupCommandVariant(element);
            else if ("ITLR-3500".equals(modelType))
                model = new SelectorCommand(element);
        }
        createCommands();
    }

    /**
     * Creates new sequence objects each time it runs. on and off are built whenever a model
     * exists; reset is built only when the model returns a non-null string for it.
     */
    private void createCommands() {
        if (model == null)
            return;
        onCommand = new UdpSequence(this);
        onCommand.setCommandId("on");
        onCommand.setSequence(model.buildCommand("on"));
        offCommand = new UdpSequence(this);
        offCommand.setCommandId("off");
        offCommand.setSequence(model.buildCommand("off"));
        String rs = model.buildCommand("reset");
        if (rs != null) {
            resetCommand = new UdpSequence(this);
            resetCommand.setCommandId("reset");
            resetCommand.setSequence(rs);
        }
    }

    @Override
    public String getTypeName() {
        return "Intertechno Power Device";
    }

    /**
     * Rebuilds the sequences at once, so a model set after construction is what getCommand and
     * getCommands return commands for.
     */
    public void setModel(IrCommand model) {
        this.model = model;
        createCommands();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String headerToXml(String indent) {
        String str = super.headerToXml(indent);
        // The model's XML is nested inside a model element, the same element the XML constructor
        // finds with findChild.
        str += indent + "<model type=\"" + modelType + "\">";
        str += model.toXml(indent + "\t");
        str += indent + "</model>";
        return str;
    }

    @Override
    public boolean supportsCommands() {
        // The command set is fixed to on, off and reset, all generated from the model.
        return false;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public Command getCommand(String name) {
        // Matches the three fixed ids exactly; any other name, or reset when the model produced
        // none, gives null.
        if ("on".equals(name))
            return onCommand;
        else if ("off".equals(name))
            return offCommand;
        else if ("reset".equals(name))
            return resetCommand;
        else
            return null;
    }

    @Override
    public String getType() {
        return "Intertechno";
    }

    public void setModelType(String modelType) {
        this.modelType = modelType;
    }

    @Override
    public DeviceEditor createEditor() {
        return new IntertechnoPowerDeviceEditor(this);
    }

    public IrCommand getModel() {
        return model;
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }

    @Override
    public Command[] getCommands() {
        // The array length tells callers whether reset exists: three entries with it, two without.
        if (resetCommand != null)
            return (new Command[] { onCommand, offCommand, resetCommand });
        else
            return (new Command[] { onCommand, offCommand });
    }

    @Override
    public void rehashCommands() {
        // The superclass step runs first, then the sequences are regenerated from the current
        // model.
        super.rehashCommands();
        createCommands();
    }

}
