/*
 * Remote-device model for commands sent through an IR blaster, adding an optional protocol id to
 * the UDP device gateway base. It reads and writes the protocol as a protocol XML element and
 * creates IRBlasterCommand instances. executeCommand looks up the named command and the gateway
 * registered under this device's gateway name, attaches the caller's action and queues the command
 * on that gateway.
 */
package ch.cec.ircontrol.irblaster;

import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

public class IRBlasterDevice extends UdpDeviceGateway {

    /**
     * Protocol id used to find the IrProtocol section in ControlRegistry; it is null or empty when
     * none is chosen.
     */
    private String protocol;

    public IRBlasterDevice() {
    }

    public IRBlasterDevice(Node subNode) {
        super(subNode);

        Node prot = subNode;

        // A missing protocol element leaves the field null.
        if (XmlUtils.hasElement(prot, "protocol", String.class)) {
            protocol = XmlUtils.getString(prot, "protocol");
        }
    }

    @Override
    public String getTypeName() {
        return "IRBlaster Device";
    }

    @Override
    public Command createCommand(Node node) {
        return new IRBlasterCommand(this, node);
    }

    @Override
    public void executeCommand(Action state, Object[] objects) {
        // Only a one-element argument array holding the command id is acted on; any other shape is
        // ignored without logging.
        if (objects != null && objects.length == 1) {
            IRBlasterCommand command = (IRBlasterCommand) this.findCommand((String) objects[0]);
            // The gateway is resolved by name on every call rather than cached.
            Gateway gate = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
            if (gate != null && command != null) {
                // The caller's state must be an IrAction, or the cast throws.
                command.setTransmitState((IrAction) state);
                gate.enqueueCommand(this, command);
            } else if (gate == null) {
                Log.logError("No Gateway found to execute Command " + objects[0] + " Gateway ID: " + getGatewayName(), LogCategory.CONFIGURATION);
            } else if (command != null) {

            } else {
                // Reached when the gateway exists but no command matches the id.
                Log.logError("No Command found with id " + objects[0], LogCategory.CONFIGURATION);
            }
        }
    }

    @Override
    public String headerToXml(String id) {
        String retString = super.headerToXml(id);
        // An empty protocol string is left out of the XML, so it reads back as null.
        if (protocol != null && protocol.length() != 0)
            retString += id + "<protocol>" + protocol + "</protocol>\n\r";
        return retString;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public String getType() {
        return "IRBlaster";
    }

    @Override
    public synchronized void connect() {
        super.connect();
    }

    @Override
    public Command createCommand() {
        return new IRBlasterCommand(this);
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public DeviceEditor createEditor() {
        return new IRBlasterDeviceEditor(this);
    }

    public boolean isVisibleInList() {
        return true;
    }

    public String getProtocol(){
        return this.protocol;
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }
}
