/*
 * Represents an IR device behind a Broadlink gateway. It is built from XML or by ProtocolEditor
 * and creates IrCommand objects for its commands. When an action runs, it hands the matching
 * command to the gateway's queue. The protocol name is read from and written back to the XML
 * header, and ProtocolEditor and IrLearnEditor also use it.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.IrAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.UdpDeviceGateway;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

import org.w3c.dom.Node;

/**
 * A device that sends IR commands through the Broadlink gateway identified by getGatewayName(); the
 * optional protocol name selects a template from ControlRegistry.
 */
public class Device2 extends UdpDeviceGateway
{
	/**
	 * Null when the XML has no protocol element; an empty string when the editor confirms without
	 * a selection.
	 */
	private String protocol;

	@Override
	public String getTypeName()
	{
		return "Broadlink Infrared Device";
	}

	public Device2()
	{

	}

	public Device2(Node n)
	{
		super(n);
		if (XmlUtils.hasValue(n, "protocol", String.class))
			protocol = XmlUtils.getValue(n, "protocol");
	}

	@Override
	public Command createCommand(Node n)
	{
		IrCommand newCmd = new IrCommand(this, n);
		return newCmd;
	}

	@Override
	public boolean isSupported()
	{
		return true;
	}

	@Override
	public void executeCommand(Action action, Object[] operands)
	{
		// Exactly one operand is expected, the command id as a String; any other shape returns
		// without doing anything.
		if (operands == null || operands.length != 1) return;

		IrCommand control = (IrCommand) findCommand((String) operands[0]);
		// The gateway is looked up by name on each call, as the base Gateway type, so the command
		// goes through enqueueCommand rather than a direct send.
		ch.cec.ircontrol.gateway.Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(),
				ch.cec.ircontrol.gateway.Gateway.class);

		if (gateway != null && control != null)
		{
			// The action must be an IrAction; its transmit state is set on the stored command
			// object before queuing.
			control.setTransmitState((IrAction) action);
			gateway.enqueueCommand(this, control);

			return;
		}
		// When both lookups fail, only the missing gateway is reported.
		if (gateway == null)
			Log.logError("No Gateway found to execute Command " + operands[0] + " Gateway ID: " + getGatewayName(),
					LogCategory.CONFIGURATION);
		else if (control == null)
			Log.logError("No Command found with id " + operands[0], LogCategory.GATEWAYCOMM);

	}

	/**
	 * @param protocol
	 *            the protocol to set
	 */
	public void setProtocol(String protocol)
	{
		this.protocol = protocol;

	}

	@Override
	public String headerToXml(String indent)
	{
		String ret = super.headerToXml(indent);
		// A null or empty protocol writes no element, so the constructor leaves the field null
		// when the XML is loaded again.
		if (protocol != null && protocol.length() != 0)
			ret += indent + "<protocol>" + protocol + "</protocol>\n\r";
		return ret;
	}

	@Override
	public String getType()
	{
		return "Broadlink";
	}

	@Override
	synchronized public void connect()
	{
		super.connect();
	}

	/**
	 * @return the protocol
	 */
	public String getProtocol()
	{
		return protocol;
	}

	@Override
	public Command createCommand()
	{
		return new IrCommand(this);
	}

	@Override
	public boolean isEditable()
	{
		return true;
	}

	@Override
	public EditableItem getEditItem()
	{
		return createEditor();
	}

	@Override
	public DeviceEditor createEditor()
	{
		return new ProtocolEditor(this);
	}

}
