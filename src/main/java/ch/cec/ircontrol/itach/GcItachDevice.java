/*
 * Holds the module, port and optional protocol section name of an iTach output, with defaults 1, 1
 * and none, and round-trips them through the device XML. Its commands are GcIrSignal objects.
 * executeCommand resolves a command id to one of those signals and enqueues it, and the learn
 * editor uses the protocol name to find IR settings in the registry.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * Device for one module:port of an iTach; commands are queued on the gateway named by
 * getGateway.
 */
public class GcItachDevice extends UdpDeviceGateway {

  private int module = 1;
  private String protocol;
  private int port = 1;

  public GcItachDevice() {
  }

  public GcItachDevice(Node deviceElm) {
    super(deviceElm);

    // protocol stays null when the element has no value; a device loaded from XML is always
    // enabled.
    if (XmlUtils.hasValue(deviceElm, "protocol", String.class)) {
      protocol = XmlUtils.getValue(deviceElm, "protocol");
    }
    module = XmlUtils.getIntValue(deviceElm, "module");
    port = XmlUtils.getIntValue(deviceElm, "port");

    setEnabled(true);
  }

  @Override
  public String getTypeName() {
    return "Global Cach\u00e9 IR Device";
  }

  public int getPort() {
    return port;
  }

  public String getProtocol() {
    return protocol;
  }

  @Override
  public Command createCommand(Node n) {
    return new GcIrSignal(this, n);
  }

  public void setModule(int module) {
    this.module = module;
  }

  /**
   * Execute an ItachIr command
   */
  @Override
  public void executeCommand(Action a, Object[] args) {
    // Expects exactly one argument, the command id; any other shape is ignored without logging.
    if (args == null || args.length != 1)
      return;
    GcIrSignal deviceCmd = (GcIrSignal) (this.findCommand((String) args[0]));
    Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
    // Enqueues only when both the gateway and the command are found; the gateway is checked first,
    // so with both missing only the gateway error is logged.
    if (gateway != null && deviceCmd != null) {
      // The triggering action is cast to IrAction and set on the signal before queuing, so a must
      // be an IrAction.
      deviceCmd.setTransmitState((IrAction) a);
      gateway.enqueueCommand(this, deviceCmd);
    } else if (gateway == null) {
      Log.logError(

      "No Gateway found to execute Command " + args[0] + " Gateway ID: " + getGatewayName(), LogCategory.CONFIGURATION);
    } else if (deviceCmd == null) {
      Log.logError("No Command found with id " + args[0] + "", LogCategory.CONFIGURATION);
    }
  }

  @Override
  public String headerToXml(String indent) {
    String xml = super.headerToXml(indent);
    // protocol is written only when set, while module and port are always written, so reloading
    // restores either the 1:1 defaults or the values set.
    if (protocol != null && protocol.length() != 0)
      xml += indent + "<protocol>" + protocol + "</protocol>\n\r";
    xml += indent + "<module>" + module + "</module>\n\r";
    xml += indent + "<port>" + port + "</port>\n\r";
    return xml;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public boolean isConfigurable() {
    return true;
  }

  @Override
  public String getType() {
    return "GCItach";
  }

  @Override
  public synchronized void connect() {
    super.connect();
  }

  @Override
  public Command createCommand() {
    return new GcIrSignal(this);
  }

  public void setProtocol(String protocol) {
    this.protocol = protocol;
  }

  @Override
  public DeviceEditor createEditor() {
    return new ItachIrEditor(this);
  }

  @Override
  public boolean isEditable() {
    return true;
  }

  public int getModule() {
    return module;
  }

  @Override
  public EditableItem getEditItem() {
    return createEditor();
  }
}
