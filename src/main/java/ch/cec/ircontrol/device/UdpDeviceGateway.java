/*
 * Represents a device reached through a gateway, whose commands are UDP sequences built either
 * from configuration nodes or empty. Executing a command looks up the sequence by id and enqueues
 * it on the gateway found for this device. Editing goes through a new UdpDeviceStep on each
 * request.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.UdpSequence;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import org.w3c.dom.Node;

public class UdpDeviceGateway extends ConnectableDevice {

    public UdpDeviceGateway()
    {
        super();
    }

    public UdpDeviceGateway(Node node) {
        super(node);
    }

    @Override
    public String getTypeName() {
        return "UDP Device";
    }

    @Override
    public Command createCommand(Node node) {
        return new UdpSequence(this, node);
    }

    @Override
    public void executeCommand(Action action, Object[] parameters)
    {
        if (parameters != null && parameters.length == 1)
        {
            Command command = findCommand((String) parameters[0]);
            Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayKey(), Gateway.class);
            if (gateway == null || command == null) {
                if (gateway == null) {
                    Log.logError("No Gateway found to execute Command " + parameters[0] + " " + "Gateway ID: " + getGatewayKey(), LogCategory.CONFIGURATION);
                } else
                    Log.logError("No Command found with id " + parameters[0], LogCategory.CONFIGURATION);
            } else {
                gateway.enqueueCommand(this, command);
            }
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public boolean supportsSequences() {
        return true;
    }

    @Override
    public boolean isRemovable() {
        return false;
    }

    @Override
    public String getType() {
        return "UDP";
    }

    @Override
    public Command createCommand() {
        return new UdpSequence(this);
    }

    @Override
    public DeviceEditor createEditor() {
        return new UdpDeviceStep(this);
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }

}
