/*
 * Represents a serial device reached through an iTach gateway. It holds the module, port, network
 * port and line settings and reads them from and writes them to XML. It also exposes its
 * SequenceCommands as properties and as executable actions. getProperties2 and getProperties name
 * properties from each command id and its response handler ids, in the form commandId#handlerId.
 * getPropertyValue resolves such a name, runs a SerialCommand through the ItachGateway registered
 * under getGatewayName(), and then returns or matches the response. executeCommand finds a command
 * by id and enqueues it, or a CallbackCommand copy of it, on the gateway found by that same name.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Node;

public class ItachSerialGateway extends ConnectableDevice
{
    /**
     * These are the defaults of the no-argument constructor: module and port start at 1 and
     * serialPort at 4999, while baud and the three enums stay 0 and null until set.
     */
    private int module = 1;
    private int port = 1;
    /**
     * serialPort backs getServerPort and setServerPort and is written as the serialport element.
     */
    private int serialPort = 4999;

    private int baud;
    private FlowControl flowControl;
    private Parity parity;
    private StopBits stopBits;

    public ItachSerialGateway()
    {
    }

    /**
     * headerToXml writes these constant names and the XML constructor reads them back with
     * valueOf, so renaming a constant makes valueOf throw IllegalArgumentException for XML that
     * holds the old name.
     */
    enum StopBits
    {
        NONE, STOPBITS_1, STOPBITS_2
    }

    enum Parity
    {
        PARITY_NO, PARITY_ODD, PARITY_EVEN
    }

    enum FlowControl
    {
        FLOW_HARDWARE, FLOW_NONE, DUPLEX_HALF, DUPLEX_FULL
    }

    public ItachSerialGateway(Node node)
    {
        super(node);
        // Reads the same elements that headerToXml writes. Enum.valueOf throws
        // IllegalArgumentException when the text is not an exact constant name, and only
        // serialport has a fallback, 4999.
        this.module = XmlUtils.getInt(node, "module");
        this.port = XmlUtils.getInt(node, "port");
        this.baud = XmlUtils.getInt(node, "baud");
        this.flowControl = FlowControl.valueOf(XmlUtils.getString(node, "flowcontrol"));
        this.parity = Parity.valueOf(XmlUtils.getString(node, "parity"));
        this.stopBits = StopBits.valueOf(XmlUtils.getString(node, "stopbits"));
        this.serialPort = XmlUtils.getIntOrDefault(node, "serialport", 4999);
        // Devices loaded from XML start out enabled.
        this.setEnabled(true);
    }

    public boolean isSerialDevice()
    {
        return true;
    }

    @Override
    public DynamicProperty[] getProperties2()
    {
        // Starts from the base class properties and then adds one entry for each SequenceCommand,
        // or one for each of its handlers that has an id.
        List<DynamicProperty> properties = new ArrayList();
        properties.addAll(Arrays.asList(super.getProperties2()));
        Command[] commands = this.getCommands();
        for (Command command : commands)
        {
            if (command instanceof SequenceCommand)
            {
                SequenceCommand sequenceCommand = (SequenceCommand)command;
                ResponseHandler[] responseHandler = sequenceCommand.getSequences();
                // A command with no response handlers becomes a property named by its id alone.
                if (responseHandler.length == 0)
                {
                    properties.add(new DynamicProperty(DynamicProperty.SourceType.Device, this.getGatewayId(), sequenceCommand.getCommandId()));
                }
                else
                {
                    for (ResponseHandler rh : responseHandler)
                    {
                        // Handlers without an id add nothing here: a command "status" with handler
                        // ids "power" and "" gives only "status#power".
                        if (!StringUtils.isEmpty(rh.getHandlerId()))
                        {
                            properties.add(new DynamicProperty(DynamicProperty.SourceType.Device, this.getGatewayId(), sequenceCommand.getCommandId() + "#" + rh.getHandlerId()));
                        }
                    }

                }
            }
        }
        return properties.toArray(new DynamicProperty[properties.size()]);
    }

    @Override
    public String getTypeName()
    {
        return "Global Cach\u00e9 Serial Device";
    }

    @Override
    public PropertyDescriptor[] getProperties()
    {
        // Keying the descriptors lets handlers that share a key merge into one descriptor that
        // collects all their values. Handlers with an id use the key commandId#handlerId, and
        // handlers without one use their parameter. Commands without handlers add nothing.
        Map<String, PropertyDescriptor> propertyMap = new HashMap<String, PropertyDescriptor>();
        Command[] commands = this.getCommands();
        for (Command command : commands)
        {
            if (command instanceof SequenceCommand)
            {
                SequenceCommand sequenceCommand = (SequenceCommand)command;
                ResponseHandler[] responseHandler = sequenceCommand.getSequences();
                if (responseHandler.length != 0)
                {
                    for (ResponseHandler rh : responseHandler)
                    {
                        PropertyDescriptor pd;
                        if (!StringUtils.isEmpty(rh.getHandlerId()))
                        {
                            String key = sequenceCommand.getCommandId() + "#" + rh.getHandlerId();
                            pd = propertyMap.get(key);
                            if (pd == null)
                            {
                                pd = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, this.getTypeName(), this.getGatewayId(), PropertyDescriptor.ValueType.String, key);
                                propertyMap.put(key, pd);
                            }
                        }
                        else
                        {
                            String key = rh.getParameter();
                            pd = propertyMap.get(key);
                            if (pd == null)
                            {
                                pd = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, this.getTypeName(), this.getGatewayId(), PropertyDescriptor.ValueType.String, key);
                                propertyMap.put(key, pd);
                            }
                        }
                        // Each handler adds its value to the shared descriptor: two handlers with
                        // parameter "input" and values "hdmi1" and "hdmi2" give one "input"
                        // descriptor that holds both values.
                        pd.addValue(rh.getValue());
                    }
                }
            }
        }
        // HashMap iteration returns the descriptors in no fixed order.
        return propertyMap.values().toArray(new PropertyDescriptor[propertyMap.size()]);
    }

    public int getPort()
    {
        return this.port;
    }

    public int getBaud()
    {
        return this.baud;
    }

    public FlowControl getFlowControl()
    {
        return this.flowControl;
    }

    public Parity getParity()
    {
        return this.parity;
    }

    public StopBits getStopBits()
    {
        return this.stopBits;
    }

    public int getServerPort()
    {
        return this.serialPort;
    }
    @Override
    public Command createCommand(Node node)
    {
        // Commands loaded for this device from XML are SequenceCommands, the type that
        // getProperties2, getProperties and executeCommand look for.
        return new SequenceCommand(this, node);
    }

    @Override
    public Object getPropertyValue(DynamicProperty dynamicProperty)
    {
        // The lookup asks for an ItachGateway because configureSerialDevice is called on it. If
        // none is found, an error is logged and the base result is returned.
        Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(this.getGatewayName(), ItachGateway.class);
        if (gateway != null)
        {
            ItachGateway itachGateway = (ItachGateway)gateway;
            if (dynamicProperty != null)
            {
                // First treats the whole path as a command id. A command without handlers is sent
                // at once and its raw response is returned.
                Command command = this.findCommand(dynamicProperty.getPath());
                if (command != null)
                {
                    if (command instanceof SequenceCommand)
                    {
                        SequenceCommand sequenceCommand = (SequenceCommand)command;

                        ResponseHandler[] responseHandler = sequenceCommand.getSequences();
                        if (responseHandler.length == 0)
                        {
                            try
                            {
                                SerialCommand serialCommand = new SerialCommand(itachGateway, this, sequenceCommand);
                                itachGateway.configureSerialDevice(this, serialCommand);
                                // Only the response of a run with no error is returned. Otherwise
                                // control falls through to the path checks below.
                                if (serialCommand.getError() == null)
                                    return serialCommand.getResponse();
                            }
                            catch (Exception e)
                            {
                                Log.logError("Error while loading Command" + command.getCommandId(), LogCategory.GATEWAYCOMM);
                            }
                        }
                        else
                        {
                            Log.logError("Commands with ResponseHandlers can not be used as dynamic property. Command: " + command.getCommandId(), LogCategory.CONFIGURATION);
                        }
                    }
                }
                // path of the form "commandId#handlerId"
                String[] path = dynamicProperty.getPath().split("[#]");
                // "status#power" splits into ["status", "power"]. A plain id splits into one
                // element, which is logged as a disallowed structure before the base value is
                // returned.
                if (path.length == 2)
                {
                    Command command2 = this.findCommand(path[0]);
                    if (command2 instanceof SequenceCommand)
                    {
                        SequenceCommand sequenceCommand = (SequenceCommand)command2;

                        for (ResponseHandler rh : sequenceCommand.getSequences())
                        {
                            if (path[1].equals(rh.getHandlerId()))
                            {
                                // The command is sent for the first handler whose id matches, and
                                // the loop ends there.
                                SerialCommand serialCommand = new SerialCommand(itachGateway, this, sequenceCommand);
                                itachGateway.configureSerialDevice(this, serialCommand);
                                if (serialCommand.getError() == null)
                                {
                                    String cmdResponse = serialCommand.getResponse();
                                    if (cmdResponse != null)
                                    {
                                        // A handler value of "#value" returns the text that find
                                        // extracts. Any other value turns the response into "true"
                                        // or "false" from matches.
                                        if ("#value".equals(rh.getValue()))
                                        {
                                            return rh.find(cmdResponse);
                                        }
                                        return rh.matches(cmdResponse) ? "true" : "false";
                                    }
                                }
                                // An error or a null response gives an empty string, not the base
                                // value.
                                return "";
                            }
                        }
                        // Reached when no handler id equals the second part of the path, after
                        // which the base value is returned.
                        Log.logError("No Command ResponseHandler found with id " + path[1], LogCategory.CONFIGURATION);
                    }
                }
                else
                {
                    Log.logError("Command structure is not allowed " + dynamicProperty.getPath(), LogCategory.CONFIGURATION);
                }
            }
        }
        else
        {
            Log.logError("Gateway " + this.getGatewayName() + "not found", LogCategory.CONFIGURATION);
        }
        // Also reached after each logged error and when dynamicProperty is null.
        return super.getPropertyValue(dynamicProperty);
    }

    public void setModule(int module)
    {
        this.module = module;
    }

    @Override
    public void executeCommand(Action action, Object[] args)
    {
        // One argument, a command id, enqueues the registered command itself. Two arguments, an id
        // and a Receiver, enqueue a CallbackCommand copy. Any other count, a command that is not a
        // SequenceCommand, or a second argument that is not a Receiver returns without logging.
        if (args == null || args.length != 1)
        {
            if (args == null || args.length != 2)
                return;
            Command commandX = this.findCommand((String)args[0]);
            if (!(commandX instanceof SequenceCommand) || !(args[1] instanceof Receiver))
                return;
            // Working on a copy attaches the receiver and the action without changing the command
            // that findCommand returns, and the copy also takes over the source's response
            // handlers.
            CallbackCommand callbackCommand = new CallbackCommand(this, (Receiver)args[1]);
            commandX.copyTo(callbackCommand);
            callbackCommand.setResponseHandlers(((SequenceCommand)commandX).getSequences());
            callbackCommand.setAction(action);
            // Any Gateway type is accepted here, unlike the ItachGateway lookup in
            // getPropertyValue.
            Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(this.getGatewayName(), Gateway.class);
            if (gateway != null && commandX != null)
            {
                gateway.enqueueCommand(this, callbackCommand);
                return;
            }
            else if (gateway != null && commandX != null)
                return;

            StringBuilder errorMsg;
            // Logged when no gateway is registered under getGatewayName().
            if (gateway == null)
                errorMsg = new StringBuilder().append("No Gateway found to execute Command ").append(args[0]).append(" Gateway ID: ").append(this.getGatewayName()).append("");
            else
                errorMsg = new StringBuilder().append("No Command found with id ").append(args[0]);
            Log.logError(errorMsg.toString(), LogCategory.CONFIGURATION);
            return;
        }
        // In the one-argument path the action is set on the shared registered command, so it stays
        // attached after this call.
        Command command = this.findCommand((String)args[0]);
        if (!(command instanceof SequenceCommand))
            return;
        ((SequenceCommand)command).setAction(action);
        Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(this.getGatewayName(), Gateway.class);
        if (gateway != null && command != null)
        {
            gateway.enqueueCommand(this, command);
            return;
        }
        else if (gateway != null && command != null)
            return;

        StringBuilder errorMsg1;
        if (gateway == null)
            errorMsg1 = new StringBuilder().append("No Gateway found to execute Command ").append(args[0]).append(" Gateway ID: ").append(this.getGatewayName()).append("");
        else
            errorMsg1 = new StringBuilder().append("No Command found with id ").append(args[0]);
        Log.logError(errorMsg1.toString(), LogCategory.CONFIGURATION);
    }

    public void setFlowControl(FlowControl flowControl)
    {
        this.flowControl = flowControl;
    }

    public void setParity(Parity parity)
    {
        this.parity = parity;
    }

    public void setStopBits(StopBits stopBits)
    {
        this.stopBits = stopBits;
    }

    @Override
    public boolean isEditable()
    {
        return true;
    }

    @Override
    public String headerToXml(String indent)
    {
        String xml = super.headerToXml(indent);
        // Each element matches what the XML constructor reads. name() needs flowControl, parity
        // and stopBits to be set, and the no-argument constructor leaves them null.
        xml += indent + "<module>" + this.module + "</module>\n\r";
        xml += indent + "<port>" + this.port + "</port>\n\r";
        xml += indent + "<serialport>" + this.serialPort + "</serialport>\n\r";
        xml += indent + "<baud>" + this.baud + "</baud>\n\r";
        xml += indent + "<flowcontrol>" + this.flowControl.name() + "</flowcontrol>\n\r";
        xml += indent + "<parity>" + this.parity.name() + "</parity>\n\r";
        xml += indent + "<stopbits>" + this.stopBits.name() + "</stopbits>\n\r";
        return xml;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    public boolean isConfigurable()
    {
        return true;
    }

    public boolean isDiscoverable()
    {
        return false;
    }

    @Override
    public String getType()
    {
        return "GCItachSerial";
    }

    public void setBaud(int baud)
    {
        this.baud = baud;
    }

    @Override
    synchronized public void connect()
    {
        super.connect();
    }

    public void setServerPort(int serverPort)
    {
        this.serialPort = serverPort;
    }

    @Override
    public Command createCommand()
    {
        return new SequenceCommand(this);
    }

    @Override
    public DeviceEditor createEditor()
    {
        return new ItachSerialEditor(this);
    }

    public int getModule()
    {
        return this.module;
    }
    @Override
    public EditableItem getEditItem()
    {
        // Creates a new editor on each call.
        return this.createEditor();
    }
}
