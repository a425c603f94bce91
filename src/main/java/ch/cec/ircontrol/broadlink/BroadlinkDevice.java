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
	public String getName()
	{
		return "Broadlink Radio Control Device";
	}
	
	@Override
	public Command loadCommand(Node xmlData)
	{
		return new IrSequenceCommand(this, xmlData);
	}
	@Override
	public String getDescription(String remoteIcon)
	{
		return super.getDescription(remoteIcon);
	}

	@Override
	public boolean isDiscoverable()
	{
		// Never found by network discovery, so it must be set up manually.
		return false;
	}

	@Override
	public String getTypeId()
	{
		return "BroadlinkRC";
	}

		
	@Override
	public synchronized void connect()
	{
		super.connect();
	}
	
	@Override
	public Command createEmptyCommand()
	{
		return new IrSequenceCommand(this);
	}

	@Override
	public DeviceEditor createFactory()
	{
		return new BroadlinkDeviceFactory(this);
	}

	@Override
	public boolean supportsLearning()
	{
		return true;
	}
	
	@Override
	public EditableItem createEditor()
	{
		return createFactory();
	}
}
