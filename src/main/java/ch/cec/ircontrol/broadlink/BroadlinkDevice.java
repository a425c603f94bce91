/*
 * Device type for a transmitter reached over UDP. It reuses UdpDeviceGateway for connecting and
 * for XML persistence, creates an IrSequenceCommand for each of its commands, and hands editing to
 * a BroadlinkDeviceFactory. It reports itself as not discoverable but able to learn.
 */
package ch.cec.ircontrol.broadlink;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.UdpDeviceGateway;

import org.w3c.dom.Node;

public class BroadlinkDevice extends UdpDeviceGateway
{

	public BroadlinkDevice()
	{
		super();
	}
	
	public BroadlinkDevice(Node xmlData)
	{
		super(xmlData);
	}

	@Override
	public String getTypeName()
	{
		return "Broadlink Radio Control Device";
	}
	
	/**
	 * Commands read from XML are always IrSequenceCommand objects, which load their own irsequence
	 * element.
	 */
	@Override
	public Command createCommand(Node xmlData)
	{
		return new IrSequenceCommand(this, xmlData);
	}
	@Override
	public String toXml(String remoteIcon)
	{
		return super.toXml(remoteIcon);
	}

	public boolean isDiscoverable()
	{
		return false;
	}

	@Override
	public String getType()
	{
		return "BroadlinkRC";
	}

		
	@Override
	public synchronized void connect()
	{
		super.connect();
	}
	
	@Override
	public Command createCommand()
	{
		return new IrSequenceCommand(this);
	}

	@Override
	public DeviceEditor createEditor()
	{
		return new BroadlinkDeviceFactory(this);
	}

	public boolean canLearn()
	{
		return true;
	}
	
	/**
	 * Each call returns a new BroadlinkDeviceFactory bound to this device.
	 */
	@Override
	public EditableItem getEditItem()
	{
		return createEditor();
	}
}
