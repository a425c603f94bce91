package ch.cec.ircontrol.itach;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CallbackCommand;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

public class GcItachRelayDevice extends ConnectableDevice
{
	private int moduleAddress = 1;

	private int portNumber = 1;
	
	/**
	 * Constructor
	 */
	public GcItachRelayDevice()
	{
		// A new device gets the full relay command list from the gateway at once.
		loadCommands();
	}

	/**
	 * Constructor with the XML element that contains all the device properties as child elements.
	 * @param node XML DOM element that contains all the device properties as child elements.
	 */
	public GcItachRelayDevice(Node node)
	{
		super(node);

		this.moduleAddress = XmlUtils.getInt(node, "module"); //$NON-NLS-1$
		this.portNumber = XmlUtils.getInt(node, "port"); //$NON-NLS-1$

		// Commands are read from the gateway list, not from the XML, so the stored file never
		// holds them.
		loadCommands();
		
		// Set last, after module, port and commands are in place.
		setEnabled(true);
	}
	
	/**
	 * Adds the relay commands of the gateway to the device.
	 */
	private void loadCommands()
	{
		for (String commandId : ItachGateway.getRelayCommands())
		{
			Command command = new IrCommandItem(commandId);
			command.setName(commandId);
			
			addCommand(command);
		}
	}
	
	/**
	 * Gets the name of this device class.
	 * @return Name of this device class.
	 */
	@Override
	public String getTypeName()
	{
		return("Global Cach\u00e9 Relay Device"); //$NON-NLS-1$
	}

	/**
	 * Gets the attributed of the device.
	 * @return Attributes of the device.
	 */
	@Override
	public PropertyDescriptor[] getProperties()
	{
		ArrayList<PropertyDescriptor> ret = new ArrayList<PropertyDescriptor>();
		ret.addAll(Arrays.asList(super.getProperties()));
		
		PropertyDescriptor actives = new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getTypeName(), getId(),
				PropertyDescriptor.ValueType.Int, "state"); //$NON-NLS-1$
		// The state property accepts only the values 0, 1 and 2.
		actives.addValue("0"); //$NON-NLS-1$
		actives.addValue("1"); //$NON-NLS-1$
		actives.addValue("2"); //$NON-NLS-1$
		
		ret.add(actives);

		PropertyDescriptor[] retArray = new PropertyDescriptor[ret.size()];
		return ret.toArray(retArray);
	}

	/**
	 * Gets the port number of the device.
	 * @return Port number of the device.
	 */
	public int getPort()
	{
		return portNumber;
	}

	@Override
	public Command createCommand()
	{
		return(new GcIrSignal(this));
	}

	@Override
	public Command createCommand(Node xmlNode)
	{
		return new GcIrSignal(this, xmlNode);
	}

	/**
	 * Sets the iTach module number of the device.
	 * @param moduleNumber iTach module number of the device.
	 */
	public void setModule(int moduleNumber)
	{
		this.moduleAddress = moduleNumber;
	}

	@Override
	public void executeCommand(Action action, Object[] params)
	{
		// One parameter runs a named command; two parameters register a listener; any other count
		// does nothing.
		if (params != null && params.length == 1)
		{
			Command command = findCommand((String)params[0]);
			
			Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
			
			if (gateway != null && command != null)
			{		
				gateway.enqueueCommand(this, command);
			}
			else
				if (gateway == null)
					Log.logError("No Gateway found to execute Command " + params[0] + //$NON-NLS-1$
							" Gateway ID: " + getGatewayName(), LogCategory.CONFIGURATION); //$NON-NLS-1$
				else
					if (command == null)
						Log.logError("No Command found with id " + params[0], LogCategory.CONFIGURATION); //$NON-NLS-1$
		}
		else
			if (params != null && params.length == 2)
			{
				// Casts assume the first parameter is a String ID and the second a Receiver; other
				// types throw ClassCastException.
				CallbackCommand listener = new CallbackCommand((String)params[0], (Receiver)params[1]);
				
				Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);

				if (gateway != null && listener != null)
				{		
					gateway.enqueueCommand(this, listener);
				}
			}
	}

	public boolean isExtensible()
	{
		return(true);
	}

	@Override
	public String headerToXml(String prefix)
	{
		String ret = super.headerToXml(prefix);

		// Each element ends in "\n\r"; the reader must accept that order.
		ret += prefix + "<module>" + this.moduleAddress + "</module>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$
		ret += prefix + "<port>" + this.portNumber + "</port>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$
		
		return ret;
	}

	/**
	 * Sets the port number of the device.
	 * @param portNumber Port number of the device.
	 */
	public void setPort(int portNumber)
	{
		this.portNumber = portNumber;
	}

	public boolean supportsRepeat()
	{
		return(false);
	}

	public boolean isMultiGateway()
	{
		// Each relay device uses just one gateway, named by its gateway ID.
		return(false);
	}
	
	/**
	 * Gets the device class name.
	 * @return The class name of the device. 
	 */
	@Override
	public String getType()
	{
		return("GCItachRelay"); //$NON-NLS-1$
	}

	@Override
	synchronized public void connect()
	{
		super.connect();
	}

	@Override
	public DeviceEditor createEditor()
	{
		return new GcItachRelayEditor(this);
	}
	
	/**
	 * Gets the module number of the device.
	 * @return Module number of the device.
	 */
	public int getModule()
	{
		return moduleAddress;
	}

	@Override
	public EditableItem getEditItem()
	{
		return createEditor();
	}
}
