package ch.cec.ircontrol.itach;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.SocketBroker;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;
import ch.cec.ircontrol.util.XmlUtils;

/**
 * Device class for a sensor attached to the iTach module.
 */
public class GcItachSensorDevice extends ConnectableDevice implements SocketBroker.BroadcastListener
{
	private int moduleAddress = 1;
	private int portNumber = 1;
	private Integer notifyPort;
	private boolean connected;
	/**
	 * Notify port and interval are null when notifications are off; setNotifySettings sets or
	 * clears them together.
	 */
	private Integer interval;
	
	/**
	 * Constructor
	 */
	public GcItachSensorDevice()
	{
		loadCommands();			
	}

	/**
	 * Constructor with the XML element that contains all the device properties as child elements.
	 * @param eConfig XML DOM element that contains all the device properties as child elements.
	 */
	public GcItachSensorDevice(Node eConfig)
	{
		super(eConfig);

		this.moduleAddress = XmlUtils.getInt(eConfig, "module"); //$NON-NLS-1$
		this.portNumber = XmlUtils.getInt(eConfig, "port"); //$NON-NLS-1$

		// Optional elements; an absent value stays null and notifications stay off.
		if (XmlUtils.hasValue(eConfig, "notifyport", Integer.class)) //$NON-NLS-1$
		{
			this.notifyPort = XmlUtils.getInt(eConfig, "notifyport");
		}
		
		if (XmlUtils.hasValue(eConfig, "interval", Integer.class)) //$NON-NLS-1$
		{
			this.interval = XmlUtils.getInt(eConfig, "interval");
		}
		
		loadCommands();

		setEnabled(true);
	}

	/**
	 * Adds the sensor commands of the gateway to the device.
	 */
	private void loadCommands()
	{
		for (String commandId : ItachGateway.getStateCommands())
		{
			Command command = new IrCommandRecord(commandId);
			command.setName(commandId);
			
			addCommand(command);
		}
	}
	
	/**
	 * Configures the sensor notifications on the gateway and listens
	 * on the notify port once the configuration succeeded.
	 */
	private synchronized void registerNotifier()
	{
		// Runs only with a notify port and while not connected, so repeated connect calls do not
		// configure twice.
		if (notifyPort != null && !connected)
		{
			// The gateway request runs on a pool thread; connected is set there later, so
			// isConnected may still be false after connect returns.
			ThreadPool.execute(new TaskBase()
			{				
				@Override
				public void execute()
				{
					SetSensorNotifyCommand command = new SetSensorNotifyCommand(moduleAddress, portNumber, notifyPort, interval);
					
					String gatewayId = getGatewayName();
					
					ItachGateway gateway = SetupDataManager.getInstance().findGatewayOfType(gatewayId, ItachGateway.class);
					
					if (gateway != null)
					{
						gateway.executeRequest(command);
						
						// The socket is opened only after the gateway accepted the notify setup.
						if (command.getError() == null)
						{
							SocketBroker broker = SocketBroker.openMulticast(notifyPort);
							broker.addListener(GcItachSensorDevice.this);
							GcItachSensorDevice.this.connected = true;
							Log.logInfo("Itach Sensor Device " + GcItachSensorDevice.this.getId() + " stated succsessfully", //$NON-NLS-1$ //$NON-NLS-2$
									LogCategory.GATEWAYCOMM);
						}
					}
					else
					{
						Log.logError("Error in configuration. Gateway " //$NON-NLS-1$
								+ gatewayId + " not found.", LogCategory.CONFIGURATION); //$NON-NLS-1$
					}
				}
			}
			, "Itach Sensor Configuration"); //$NON-NLS-1$
		}
	}

	/**
	 * Gets the name of this device class.
	 * @return Name of this device class.
	 */
	@Override
	public String getTypeName()
	{
		return("Global Cach\u00e9 Sensor Device"); //$NON-NLS-1$
	}
	
	@Override
	public boolean isConnected()
	{
		return connected;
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
	
	/**
	 * Gets the port to use by the module to notify
	 * @return The port to use by the module to notify
	 */
	public Integer getNotifyPort()
	{
		return notifyPort;
	}
	
	/**
	 * Returns the refresh interval for the status notifications
	 * @return The refresh interval for the status notifications
	 */
	public Integer getInterval()
	{
		return interval;
	}
	
	@Override
	public Command createCommand(Node eConfig)
	{
		return new GcIrSignal(this, eConfig);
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
	}
	
	/**
	 * Sets the port and the refresh interval for the sensor status
	 * @param port The port to use by the module to notify
	 * @param interval The refresh interval for the status notifications
	 */
	public void setNotifySettings(Integer port, Integer interval)
	{
		// Disconnects only when settings existed and the port changed; a new interval alone keeps
		// the listener.
		if (this.notifyPort != null && this.interval != null)
		{
			if (!this.notifyPort.equals(port))
			{
				disconnect();
			}
		}
		
		// Port and interval are set only as a pair; either one null clears both.
		if (port != null && interval != null)
		{
			this.notifyPort = port;
			this.interval = interval;
		}
		else
		{
			this.notifyPort = null;
			this.interval = null;
		}
	}

	@Override
	public void onReceive(byte[] data, String sender)
	{
		// Packets of 128 bytes or more are dropped.
		if (data != null && data.length < 128)
		{
			// Decoded with the platform default charset.
			String notify = new String(data);
						
			String[] parts = notify.split(","); //$NON-NLS-1$
			
			// Expects three fields, e.g. "x,1:3,0"; the second must match module:port and the
			// third becomes the state.
			if (notifyPort != null && interval != null && parts.length == 3)
			{
				String[] address = parts[1].split(":"); //$NON-NLS-1$
				
				// Numeric checks come before parsing so a malformed address cannot throw.
				if (address.length == 2 && StringUtils.isNumeric(address[0]) && StringUtils.isNumeric(address[1]) &&
					Integer.parseInt(address[0]) ==  moduleAddress &&
					Integer.parseInt(address[1]) ==  portNumber)
				{
					EventDispatcher.fire(new Event(getId(), "state", parts[2])); //$NON-NLS-1$
				}
			}
		}
	}

	/**
	 * @return Always <code>true</code>.
	 */
	public boolean isExtensible()
	{
		return(true);
	}

	/**
	 * Returns an XML string representing the device for storage in the control file.
	 * @param prefix String to align the XML data to the header column.
	 * @return XML string for the writing of the control file.
	 */
	@Override
	public String headerToXml(String prefix)
	{
		String ret = super.headerToXml(prefix);

		ret += prefix + "<module>" + this.moduleAddress + "</module>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$
		ret += prefix + "<port>" + this.portNumber + "</port>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$
		
		if (notifyPort != null)
		{
			ret += prefix + "<notifyport>" + this.notifyPort + "</notifyport>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
		if (interval != null)
		{
			ret += prefix + "<interval>" + this.interval + "</interval>\n\r"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		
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

	/**
	 * @return Always <code>false</code>.
	 */
	public boolean supportsRepeat()
	{
		return(false);
	}

	/**
	 * @return Always <code>false</code>.
	 */
	public boolean isMultiGateway()
	{
		return(false);
	}
	
	/**
	 * Gets the device class name.
	 * @return The class name of the device. 
	 */
	@Override
	public String getType()
	{
		return("GCItachSensor"); //$NON-NLS-1$
	}

	@Override
	public void connect()
	{
		super.connect();
		
		// Notifier setup follows the base connect so the gateway link is ready.
		registerNotifier();
	}

	@Override
	public Command createCommand()
	{
		return new GcIrSignal(this);
	}
	
	@Override
	public DeviceEditor createEditor()
	{
		return new ModuleSettingsScreen(this);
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
	
	public void disconnect()
	{
		if (this.connected)
		{
			// Uses the current notify port; setNotifySettings disconnects before it changes the
			// port, so the same broker is found.
			SocketBroker broker = SocketBroker.openMulticast(notifyPort);
			broker.removeListener(this);
			// The socket closes only when no other listener uses it.
			broker.closeIfIdle();

			this.connected = false;
		}
	}
}
