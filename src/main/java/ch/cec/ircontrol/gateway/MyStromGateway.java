/*
 * Drives a MyStrom smart plug over its REST interface and exposes the plug's state as gateway
 * properties and events. initialize probes the "temp" endpoint on a pool thread, and an answer
 * raises model to the second model. That adds a temperature property, changes the type name and
 * makes isActive true. Commands and property reads both call sendRestCommand and parse the flat
 * JSON reply with extractJsonValue. Parsed command replies are republished as "power" and "watt"
 * events through EventDispatcher.
 */
package ch.cec.ircontrol.gateway;

import android.util.JsonReader;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.StringCommand;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.DynamicProperty.SourceType;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.net.DnsService;
import ch.cec.ircontrol.net.MulticastHostTarget;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class MyStromGateway extends RestGateway implements ValueSource, MulticastHostTarget
{

	/**
	 * Raised to MODEL_SWITCH2 only by the probe in initialize and never lowered again for this
	 * instance.
	 */
	private int model = MODEL_SWITCH;

	private final static int MODEL_SWITCH = 1;
	private final static int MODEL_SWITCH2 = 2;

	public MyStromGateway()
	{

	}

	public MyStromGateway(Node node)
	{
		super(node);
	}

	public static String[] getCommands() 
	{
		return new String[] { "power.on", "power.off", "state" };
	}

	public static int getDefaultPort()
	{
		return 80;
	}
	
	@Override

	public DynamicProperty[] getProperties2() 
	{
		// Temperature is listed only after initialize's background probe has succeeded, so an
		// earlier call returns the two-property list.
		if (model == MODEL_SWITCH2)
		{
			return new DynamicProperty[] { 
					new DynamicProperty(SourceType.Gateway, getGatewayId(), "watt"), 
					new DynamicProperty(SourceType.Gateway, getGatewayId(), "power"), 
					new DynamicProperty(SourceType.Gateway, getGatewayId(), "temperature") };
		}
		else
		{
			return new DynamicProperty[] { 
					new DynamicProperty(SourceType.Gateway, getGatewayId(), "watt"), 
					new DynamicProperty(SourceType.Gateway, getGatewayId(), "power") };
		}
	}

	@Override
	public String getTypeName()
	{
		if (model == MODEL_SWITCH2)
		{
			return "MyStrom Switch 2";
		}
		else
		{
			return "MyStrom Switch";
		}
	}

	@Override
	public PropertyDescriptor[] getProperties() 
	{
		List<PropertyDescriptor> whitelist = new ArrayList<PropertyDescriptor>();
		// Starts from the inherited descriptors and appends the "initialized", "power" and "watt"
		// events that initialize and execute fire.
		whitelist.addAll(Arrays.asList(super.getProperties()));
		
		PropertyDescriptor isOn = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.Boolean, "initialized");
		isOn.addValue("true");
		isOn.addValue("false");
		whitelist.add(isOn);
			
		
		isOn = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.String, "power");
		isOn.addValue("on");
		isOn.addValue("off");
		whitelist.add(isOn);
			
		PropertyDescriptor power = new PropertyDescriptor(SenderType.Gateway, getTypeName(), getGatewayId(), ValueType.Int, "watt");
		whitelist.add(power);		
		return whitelist.toArray(new PropertyDescriptor[whitelist.size()]); 
	}

	/**
	 * Reads live on every call with no caching: "watt" and "power" come from the "report" reply's
	 * power and relay keys, "temperature" from the "temp" reply. A null reply gives an empty
	 * string, and an unknown path or any exception falls through to the inherited accept.
	 */
	@Override
	public Object accept(DynamicProperty property) {
		try
		{
			if ("watt".equals(property.getPath()))
			{
				String response = sendRestCommand(null, "report");
				if (response != null)
				{
					return extractJsonValue(new JsonReader(new StringReader(response)), "power");
				}
				else
				{
					return "";
				}
			}
			else if ("power".equals(property.getPath()))
			{
				String response = sendRestCommand(null, "report");
				if (response != null)
				{
					return extractJsonValue(new JsonReader(new StringReader(response)), "relay");
				}
				else
				{
					return "";
				}
			}
			else if ("temperature".equals(property.getPath()))
			{
				String response = sendRestCommand(null, "temp");
				if (response != null)
				{
					String temp = extractJsonValue(new JsonReader(new StringReader(response)), "compensated");
					// The dot is a character class because split takes a regex. "23.456" gives
					// "23" and "456" and returns "23.4", while "23" or "23." (trailing empty part
					// dropped) is returned unchanged.
					String[] split = temp.split("[.]");
					if (split.length == 2)
					{
						return split[0] + "." + split[1].charAt(0);
					}
					else
					{
						return temp;
					}
				}
				else
				{
					return "";
				}
			}
		}
		catch (Exception e)
		{
			Log.logErrorWithCause("Error while calculation dynamic property "+property.toUri(), LogCategory.GATEWAYCOMM, e);
		}
		return super.accept(property);
	}
	
	/**
	 * Scans only the top level of one JSON object, skipping other values, and closes the reader,
	 * so each reader serves one call. A missing key leaves the empty string, and the last match
	 * wins. A JSON number under "power" comes back as its text, and "relay" must be a boolean,
	 * mapped to "on" or "off".
	 */
	public String extractJsonValue(JsonReader reader, String key) throws IOException
	{
		String value = "";
		reader.beginObject();
		while (reader.hasNext())
		{
			String name = reader.nextName();
			if ("power".equals(key) && name.equals(key))
			{
				value = reader.nextString();
			}
			else if ("relay".equals(key) && name.equals(key))
			{
				value = reader.nextBoolean() ? "on" : "off";
			}
			else if (name.equals(key))
			{
				value = reader.nextString();
			}
			else
			{
				reader.skipValue();
			}
		}
		reader.endObject();
		reader.close();
		return value;
	}

	@Override
	public synchronized void initialize() 
	{
		super.initialize();
		// The probe is asynchronous, so model may still be the first model when the lines below
		// and early property reads run.
		ThreadPool.execute(new TaskBase()
		{
			@Override
			public void execute() 
			{
				// only the second model answers the temperature request
				String response = sendRestCommand(null, "temp");
				if (response != null)
				{
					model = MODEL_SWITCH2;
				}
			}
		}, "MyStrom Initializer");
		// Fires as soon as an address is known, without waiting for the probe or for the ping
		// started by the superclass.
		if (getIp() != null)
		{
			EventDispatcher.fire(new Event(getGatewayId(), "initialized", Boolean.TRUE));
		}
	}
	
	@Override
	public void execute(Device2 device, Command command) 
	{
		if (command instanceof StringCommand)
		{
			Log.logDebug("Process command for device "+device.getName()+" on gateway "+getGatewayId()+": "+command.getCommandId(), LogCategory.GATEWAYCOMM);
			
			String key = ((StringCommand) command).getKey();
			String path = null;
			Event event = null;
			// The on and off keys fire their power event before the request is sent, then again
			// from the parsed reply below.
			if ("power.on".equals(key))
			{
				path = "relay?state=1";
				event = new Event(getGatewayId(), "power", "on");
				EventDispatcher.fire(event);
			}
			else if ("power.off".equals(key))
			{
				path = "relay?state=0";
				event = new Event(getGatewayId(), "power", "off");
				EventDispatcher.fire(event);
			}
			else if ("state".equals(key))
			{
				path = "report"; 
			}
			if (path != null)
			{
				String response = sendRestCommand(device, path);
				if (response != null)
				{
					// A command that is also a Receiver gets the raw reply before parsing, so the
					// ignored parse errors below do not affect it.
					if (command instanceof Receiver)
					{
						((Receiver) command).receive(response);
					}
					try
					{
						// Each extractJsonValue call closes its reader, so the reply is wrapped
						// again for the second key.
						boolean value = "on".equals(extractJsonValue(new JsonReader(new StringReader(response)), "relay"));
						EventDispatcher.fire(value ? new Event(getGatewayId(), "power", "on") : new Event(getGatewayId(), "power", "off"));
						String power = extractJsonValue(new JsonReader(new StringReader(response)), "power");
						EventDispatcher.fire(new Event(getGatewayId(), "watt", power));
					}
					catch (Exception e)
					{
					}
				}
			}
		}
	}

	@Override
	public boolean accept(DnsService service) 
	{
		// Only services with the "_hap._tcp.local" suffix qualify, matched on the current IP
		// first, then on the "id" attribute against the MAC.
		if (service.getDisplayName().endsWith("_hap._tcp.local"))
		{
			if (getIp() != null && getIp().equals(service.getHost()))
			{
				if (!isReachable2())
				{
					initialize();
				}
				return true;
			}
			else if (getMac() != null && getMac().equals(service.getAttribute("id")))
			{
				// A known IP is kept, and the announced host is used only when none is set.
				if (getIp() == null)
				{
					setIp(service.getHost());
				}
				if (!isReachable2())
				{
					initialize();
				}
				return true;
			}
		}
		return false;
	}
	
	@Override
	public boolean isActive() 
	{
		return model != MODEL_SWITCH;
	}

	@Override
	protected boolean isReady() 
	{
		// An unresolved or empty address means not ready before the inherited checks run, and each
		// resolveIp call may trigger a MAC lookup.
		if (resolveIp() != null && resolveIp().length() != 0)
		{
			return super.isReady();
		}
		return false;
	}

	@Override
	public boolean hasWorkerThread()
	{
		return true;
	}
	
	@Override
	public int getIconResource()
	{
		return R.drawable.metalic_power;
	}

	@Override
	public String getXmlType() 
	{
		return "MyStrom";
	}
	
	@Override
	public boolean isSecure()
	{
		return true;
	}
	
	@Override
	public boolean isEditable()
	{
		return true; 
	}
	
	@Override
	public EditableItem getEditItem() 
	{
		return new MyStromGatewayEditor(this);
	}
	
	/**
	 * Same one-decimal truncation as the temperature property but parsed to a Float, e.g. "21.87"
	 * becomes 21.8. The result is null when there is no reply or parsing fails.
	 */
	@Override
	public Float getLevel()
	{
		try
		{	
			String response = sendRestCommand(null, "temp");
			if (response != null)
			{
				String temp = extractJsonValue(new JsonReader(new StringReader(response)), "compensated");
				String[] split = temp.split("[.]");
				if (split.length == 2)
				{
					return Float.parseFloat(split[0] + "." + split[1].charAt(0));
				}
				else
				{
					return Float.parseFloat(temp);
				}
			}
		}
		catch (Exception e)
		{
			Log.logErrorWithCause("Error while reading temperature from gateway "+getGatewayId(), LogCategory.GATEWAYCOMM, e);
		}
		return null;
	}
}
