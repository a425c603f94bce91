/*
 * Represents a hardware IR device that is reached through a named gateway, and adds an optional
 * protocol name. The protocol is read from the node's "protocol" attribute and written back by
 * headerToXml as a protocol element. executeCommand looks up an IrdroidCommand by id on this
 * device and a Gateway by name in ControlRegistry. It then sets the command's transmit state from
 * the action and enqueues the command on that gateway. Editing goes through a new
 * IrDroidDeviceEditor.
 */
package ch.cec.ircontrol.irdroid;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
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

/**
 * Device implementation for IRDroid gateways
 * 
 * Features:
 * -	Allows configuring the IR protocol
 * 
 * 
 *
 */
public class IrDroidDevice  extends UdpDeviceGateway {

	/**
	 * Protocol Id of this device 
	 */
	private String protocol;
	
	public IrDroidDevice() {
		super();
	}

	public IrDroidDevice(Node node) {
		super(node);
		// When the attribute is absent, protocol stays null and headerToXml writes no protocol
		// element.
		if(XmlUtils.hasAttribute(node, "protocol", String.class))
			protocol=XmlUtils.getAttribute(node,"protocol");
	}

	@Override
	public String getTypeName() {
		return "IrDroid Device";
	}

	@Override
	public Command createCommand(Node n) {
		return new IrdroidCommand(this, n);
	}

	@Override
	public void executeCommand(Action action, Object[] parameter) {
		// Only a single parameter, the command id, is accepted; any other shape returns silently
		// without logging.
		if(parameter==null || parameter.length != 1)
			return;
		IrdroidCommand cmd = (IrdroidCommand)getCommand((String)parameter[0]);
		Gateway gwy = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
		if(gwy == null || cmd == null) {
			// If both lookups fail, the missing-gateway message is the one logged.
			String msg = gwy == null ? "No Gateway found to execute Command "
					+ parameter[0] + " Gateway ID: " + getGatewayName() : 
						cmd == null ? "No Command found with id " + parameter[0] : null;
			Log.logError(msg, LogCategory.CONFIGURATION);
			return;
		}
		// The cast assumes every action routed here is an IrAction.
		cmd.setTransmitState((IrAction)action);
		gwy.enqueueCommand(this,cmd);
	}

	@Override
	public String headerToXml(String extra) {
		String s =  super.headerToXml(extra);
		// Both a null and an empty protocol (the editor stores "" when nothing is selected) leave
		// the element out.
		if(protocol != null && protocol.length() != 0)
			s+=extra+"<protocol>"+protocol+"</protocol>\n\r";
		return s;
	}

	public boolean isHardwareDevice() {
		return true;
	}

	@Override
	public String getType() {
		return "IRDroid";
	}

	@Override
	public synchronized void connect() {
		super.connect();
	}

	@Override
	public Command createCommand() {
		return new IrdroidCommand(this);
	}

	public void setProtocol(String proto) {
		this.protocol = proto;
	}
	
	@Override
	public DeviceEditor createEditor() {
		return new IrDroidDeviceEditor(this);
	}

	public boolean requiresGateway() {
		return true;
	}
	
	public String getProtocol() {
		return protocol;
	}

	@Override
	public EditableItem getEditItem() {
		// Each call builds a new editor instead of reusing one.
		return createEditor();
	}
}
