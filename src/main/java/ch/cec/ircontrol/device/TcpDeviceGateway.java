/*
 * Represents a device reached through a gateway whose commands are TCP sequences read from
 * configuration nodes. It exposes the response handlers in those sequences in two forms: as
 * dynamic properties keyed "commandId#handlerId", and as property descriptors that also collect
 * the handlers' values. Reading a property runs either a whole sequence or a sequence for one
 * named handler through the TcpGateway. Executing a command enqueues the sequence, optionally
 * wrapped so that a receiver observes it. Editing goes through a TcpDeviceStep created on each
 * request.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ObservedTcpSequence;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.command.TcpSequence;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.TcpGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class TcpDeviceGateway extends ConnectableDevice {

    public TcpDeviceGateway()
    {
        super();
    }

    public TcpDeviceGateway(Node node) {
        super(node);
    }

    public boolean usesTcp()
    {
        return true;
    }

    @Override
    public DynamicProperty[] getProperties2() {
        List<DynamicProperty> properties = new ArrayList<DynamicProperty>();
        List<Command> commands = Arrays.asList(getCommands());

        for (Command cmd:  commands)
        {
            if (cmd instanceof TcpSequence)
            {
                TcpSequence tcpCmd = (TcpSequence) cmd;
                TcpCommand[] tcpCommands = tcpCmd.getCommands();
                for (TcpCommand command : tcpCommands)
                {
                    ResponseHandler[] responses = command.getResponseHandlers();
                    if (responses.length != 0)
                    {
                        for (ResponseHandler response : responses)
                        {
                            if (!StringUtils.isEmpty(response.getHandlerId()))
                            {
                                properties.add(new DynamicProperty(DynamicProperty.SourceType.Device, getGatewayId(), cmd.getCommandId() + "#" + response.getHandlerId()));
                            }
                        }
                    }
                }
            }
        }
        return properties.toArray(new DynamicProperty[properties.size()]);
    }

    @Override
    public String getTypeName() {
        return "TCP Device";
    }

    @Override
    public PropertyDescriptor[] getProperties() {
        Map<String, PropertyDescriptor> descriptors = new HashMap<>();
        List<Command> commands = Arrays.asList(getCommands());

        for (Command cmd:  commands)
        {
            if (cmd instanceof TcpSequence)
            {
                TcpSequence tcpCmd = (TcpSequence) cmd;
                TcpCommand[] tcpCommands = tcpCmd.getCommands();
                for (TcpCommand command : tcpCommands)
                {
                    ResponseHandler[] responses = command.getResponseHandlers();
                    if (responses.length != 0)
                    {
                        for (ResponseHandler response : responses)
                        {
                            PropertyDescriptor desc;

                            if (!StringUtils.isEmpty(response.getHandlerId()))
                            {
                                String key = cmd.getCommandId() + "#" + response.getHandlerId();
                                desc = descriptors.get(key);
                                if (desc == null) {
                                    desc = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.String, key);
                                    descriptors.put(key, desc);
                                }
                            }
                            else
                            {
                                String key = response.getParameter();
                                desc = descriptors.get(key);
                                if (desc == null) {
                                    desc = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.String, key);
                                    descriptors.put(key, desc);
                                }
                            }
                            desc.addValue(response.getValue());
                        }
                    }
                }
            }
        }
        return descriptors.values().toArray(new PropertyDescriptor[descriptors.size()]);
    }

    @Override
    public Command createCommand(Node node) {
        return createDevice(node);
    }

    @Override
    public Object getPropertyValue(DynamicProperty property) {
        Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayKey(), TcpGateway.class);
        if (gateway == null)
        {
            Log.logError("Gateway " + getGatewayKey() + "not found", LogCategory.CONFIGURATION);
            return super.getPropertyValue(property);
        }
        TcpGateway tcp = (TcpGateway) gateway;
        if (property != null)
        {
            Command cmd = findCommand(property.getPath());
            if (cmd != null && cmd instanceof TcpSequence) {
                TcpSequence tcpCmd = (TcpSequence) cmd;
                TcpCommand[] tcpCommands = tcpCmd.getCommands();
                for (TcpCommand tcpCommand : tcpCommands) {
                    ResponseHandler[] responseHandlers = tcpCommand.getResponseHandlers();
                    if (responseHandlers.length > 0)
                    {
                        // these tcp commands aren't executed for reading dynamic properties
                        Log.logError("Commands with ResponseHandlers can not be used as dynamic property. Command: " + cmd.getCommandId(), LogCategory.CONFIGURATION);
                        return null;
                    }
                }
                return tcp.executeCommand(this, tcpCmd,null);
            }
            else
            {
                // split drops trailing empty parts, so "power#" gives one part and is logged as
                // not allowed, as is "a#b#c" with three parts; "power#state" runs sequence "power"
                // for handler "state".
                String[] propertyPath = property.getPath().split("[#]");
                if (propertyPath.length == 2)
                {
                    Command cmdPath = findCommand(propertyPath[0]);
                    // If the first part is not a TCP sequence, nothing is logged and the code
                    // falls through to the base value.
                    if (cmdPath instanceof TcpSequence)
                    {
                        return tcp.executeCommand(this, (TcpSequence) cmdPath, propertyPath[1]);
                    }
                }
                else
                {
                    Log.logError("Command structure is not allowed " + property.getPath(), LogCategory.CONFIGURATION);
                }
            }
        }
        return super.getPropertyValue(property);
    }

    @Override
    public void executeCommand(Action action, Object[] parameters)
    {
        if (parameters != null && parameters.length == 1)
        {
            Command command = findCommand((String) parameters[0]);
            TcpSequence tcpCommand = (TcpSequence) command;

            // Any gateway type is accepted here, while getPropertyValue requires a TcpGateway; a
            // missing gateway is reported before a missing command.
            Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayKey(), Gateway.class);
            if (gateway == null || command == null) {
                if (gateway == null) {
                    Log.logError("No Gateway found to execute Command " + parameters[0] + " " + "Gateway ID: " + getGatewayKey(), LogCategory.CONFIGURATION);
                } else
                    Log.logError("No Command found with id " + parameters[0], LogCategory.CONFIGURATION);
            } else {
                gateway.enqueueCommand(this, tcpCommand);
            }

        }
        else if (parameters != null && parameters.length == 2)
        {
            Command command = findCommand((String) parameters[0]);
            if (!(command instanceof TcpSequence) || !(parameters[1] instanceof Receiver))
            {
                return;
            }
            ObservedTcpSequence receiveCommand = new ObservedTcpSequence(this, (Receiver) parameters[1]);
            // The stored sequence's content is passed into the wrapper through copyTo, and the
            // wrapper, not the stored command, is what gets enqueued.
            command.copyTo(receiveCommand);
            receiveCommand.setTarget(action);

            Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayKey(), Gateway.class);
            if (gateway == null || command == null) {
                if (gateway == null) {
                    Log.logError("No Gateway found to execute Command " + parameters[0] + " " + "Gateway ID: " + getGatewayKey(), LogCategory.CONFIGURATION);
                } else
                    Log.logError("No Command found with id " + parameters[0], LogCategory.CONFIGURATION);
            } else {
                gateway.enqueueCommand(this, receiveCommand);
            }
        }
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Both createCommand overloads produce TCP sequences owned by this device: this one from a
     * configuration node, createEmptyDevice an empty one.
     */
    public TcpSequence createDevice(Node node) {
        return new TcpSequence(this, node);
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
        return "TCPDevice";
    }

    @Override
    public void connect()
    {
        super.connect();
    }

    @Override
    public Command createCommand() {
        return createEmptyDevice();
    }


    @Override
    public DeviceEditor createEditor() {
        return new TcpDeviceStep(this);
    }

    public TcpSequence createEmptyDevice() {
        return new TcpSequence(this);
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }

}
