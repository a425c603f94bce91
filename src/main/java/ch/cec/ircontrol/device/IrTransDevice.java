/*
 * UDP device whose commands are IR signals, optionally tagged with an IR protocol name and device
 * and subdevice numbers that are saved with it. The XML constructor reads those three optional
 * values, and headerToXml writes back only those that are set. executeCommand resolves a command
 * by id and the gateway by name, stamps the command with the triggering IR action and queues it on
 * the gateway.
 */
package ch.cec.ircontrol.device;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;
import ch.cec.ircontrol.controls.EditableItem;

import org.w3c.dom.Node;

public class IrTransDevice extends UdpDeviceGateway {

    private boolean modified = false;
    /**
     * A null protocol, device or subdevice means not configured, and headerToXml then omits that
     * element.
     */
    private String protocol;
    private Integer device;
    private Integer subdevice;

    public IrTransDevice() {
        super();
    }

    public IrTransDevice(Node node) {
        super(node);
        // A value that is present but can't be read disables the device instead of failing the
        // load; values read before the failure keep them.
        try {
            if (XmlUtils.hasValue(node, "protocol", String.class))
                protocol = XmlUtils.getString(node, "protocol");
            if (XmlUtils.hasValue(node, "device", Integer.class))
                device = XmlUtils.getInteger(node, "device");
            if (XmlUtils.hasValue(node, "subdevice", Integer.class))
                subdevice = XmlUtils.getInteger(node, "subdevice");
        } catch (Exception e) {
            setEnabled(false);
        }
    }

    @Override
    public String getTypeName() {
        return "IRTrans IR Device";
    }

    public Integer getDevice() {
        return device;
    }

    public Integer getSubdevice() {
        return subdevice;
    }

    @Override
    public Command createCommand(Node node) {
        return new SignalBase(this, node);
    }

    @Override
    public void executeCommand(Action action, Object[] args) {
        // Expects exactly one argument, the command id; anything else is ignored without logging.
        if (args == null || args.length != 1)
            return;
        SignalBase command = (SignalBase) getCommand((String) args[0]);
        // The gateway is resolved on each call by the device's gateway name.
        Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
        if (gateway != null && command != null) {
            // The action must be an IrAction; its transmit state goes into the command before it
            // is queued.
            command.setTransmitState((IrAction) action);
            gateway.enqueueCommand(this, command);
        } else {
            StringBuilder text = new StringBuilder();
            // When both are missing only the gateway is reported, since it is checked first.
            if (gateway == null) {
                text.append("No Gateway found to execute Command ");
                text.append(args[0]).append(" Gateway ID: ").append(getGatewayName());
                Log.logError(text.toString(), LogCategory.CONFIGURATION);
            } else if (command == null) {
                text.append("No Command found with id ").append(args[0]);
                Log.logError(text.toString(), LogCategory.CONFIGURATION);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public String headerToXml(String indent) {
        String str = super.headerToXml(indent);
        // An empty protocol is treated like none, so a device saved with no protocol selected has
        // no protocol element. Each element ends with "\n\r".
        if (protocol != null && protocol.length() != 0)
            str = (new StringBuilder(String.valueOf(str))).append(indent).append("<protocol>").append(protocol)
                    .append("</protocol>\n\r").toString();
        if (device != null)
            str = (new StringBuilder(String.valueOf(str))).append(indent).append("<device>").append(device)
                    .append("</device>\n\r").toString();
        if (subdevice != null)
            str = (new StringBuilder(String.valueOf(str))).append(indent).append("<subdevice>").append(subdevice)
                    .append("</subdevice>\n\r").toString();
        return str;
    }

    @Override
    public boolean supportsCommands() {
        return true;
    }

    protected void setDevice(Integer device) {
        this.device = device;
    }

    @Override
    public boolean isRemovable() {
        return true;
    }

    @Override
    public String getType() {
        return "IRTrans";
    }

    protected void setSubdevice(Integer subdevice) {
        this.subdevice = subdevice;
    }

    /**
     * Builds an empty signal bound to this device; the Node overload reads one from XML.
     */
    @Override
    public Command createCommand() {
        return new SignalBase(this);
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    @Override
    public DeviceEditor createEditor() {
        return new IrTransDeviceEditor(this);
    }

    @Override
    public boolean isPersistent() {
        return true;
    }

    public String getProtocol() {
        return protocol;
    }

    @Override
    public EditableItem getEditItem() {
        return createEditor();
    }

}
