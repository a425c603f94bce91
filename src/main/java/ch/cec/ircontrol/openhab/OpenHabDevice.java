/*
 * Binds a device to one thing of an openHAB gateway, which is looked up in ControlRegistry by
 * gateway name on each use. The thing's channels with linked items become dynamic properties and
 * capabilities, and its ItemCommands become event descriptors. Actions become ItemCommands queued
 * on the gateway: a ColorAction is rewritten by handleColorCommand into a ValueAction and sent
 * back through executeCommand, and hex colors are converted to "h,s,b" text. The thing is cached
 * in cachedThing by connect; getName, getCapabilities and getSettings call connect while that
 * cache is empty. Events for "initialized", "state", "color" and command calls go out through
 * EventDispatcher.
 */
package ch.cec.ircontrol.openhab;

import android.graphics.Color;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DeviceListener;
import ch.cec.ircontrol.device.DynamicProperty;
import ch.cec.ircontrol.device.DynamicProperty.SourceType;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class OpenHabDevice extends ConnectableDevice implements DeviceListener {
	/**
	 * UID of the openHAB thing, read from the "thing" element, written back by headerToXml and set
	 * by the editor; every gateway lookup uses it.
	 */
	private String thing;
	/**
	 * Assigned only in connect, and only while still null, so the first successful lookup is kept
	 * for later calls.
	 */
	private OpenHabThing cachedThing;
	/**
	 * Read from XML, but getName replaces it with the thing's label once the thing is found.
	 */
	private String name;

	public OpenHabDevice() {
		super();
	}

	public OpenHabDevice(Node node) {
		super(node);
		this.thing = XmlUtils.readElementText(node, "thing");
		this.name = XmlUtils.readElementText(node, "name");
	}
	
	@Override
	public boolean hasDynamicProperties() {
		// True when at least one String, Number, Switch or Dimmer channel has a linked item, the
		// same filter getProperties2 uses. For example, a thing whose only linked channel is a
		// Color channel gives false.
		boolean stateChannelAvailable = false;
		OpenHabGateway gateway = (OpenHabGateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), OpenHabGateway.class);
		if (gateway != null) {
			OpenHabThing t = gateway.getThing(thing);
			if (t != null) {
				for (ItemInfo channel : t.getChannels()) {
					if ("String".equals(channel.getItemType()) ||
						"Number".equals(channel.getItemType()) ||
						"Switch".equals(channel.getItemType()) ||
						"Dimmer".equals(channel.getItemType())) {
						if (channel.getLinkedItemNames().length>0)
							stateChannelAvailable = true;
					}
				}
			}
		}
		return stateChannelAvailable;
	}
	
	@Override
	public DynamicProperty[] getProperties2() {
		List<DynamicProperty> result = new ArrayList<DynamicProperty>();
		// Superclass properties come first; the item properties are appended after them.
		result.addAll(Arrays.asList(super.getProperties2()));
		OpenHabGateway gateway = (OpenHabGateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), OpenHabGateway.class);
		if (gateway != null) {
			OpenHabThing t = gateway.getThing(thing);
			if (t != null) {
				for (ItemInfo channel : t.getChannels()) {
					if ("String".equals(channel.getItemType()) || 
						"Number".equals(channel.getItemType()) ||
						"Switch".equals(channel.getItemType()) ||
						"Dimmer".equals(channel.getItemType())) {
						for (String itemName : channel.getLinkedItemNames()) {
							// One property per linked item, with the item name as its path;
							// getPropertyValue later sends that path in an ItemGetRequest.
							result.add(new DynamicProperty(SourceType.Device,getGatewayId(),itemName));
						}
					}
				}
			}
		}
		return (DynamicProperty[])result.toArray(new DynamicProperty[result.size()]);
	}

	@Override
	public String getTypeName() {
		return "openHAB Thing";
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		result.addAll(Arrays.asList(super.getProperties()));
		// Event Definitions
		PropertyDescriptor initialized = new	PropertyDescriptor(SenderType.Device,getTypeName(),getGatewayId(),ValueType.Boolean,"initialized");
		initialized.addValue("true");
		initialized.addValue("false");
		result.add(initialized);
		// Synthesized Property for Color Events
		for (Command command : getCommands()) {
			if (command instanceof ItemCommand) {
				ItemCommand todi = (ItemCommand)command;
				// Added once per Color-typed command, matching the "color" event fired by setName.
				if ("Color".equals(todi.getType())) {
					result.add(new PropertyDescriptor(SenderType.Device,getTypeName(),getGatewayId(),ValueType.Color,"color"));
				}
				if ("Color.on".equals(todi.getCommand())) {
					// Matches the "state" events with "on" and "off" that executeCommand fires for
					// Color.on and Color.off.
					PropertyDescriptor state = new PropertyDescriptor(SenderType.Device,getTypeName(),getGatewayId(),ValueType.String,"state");
					state.addValue("on");
					state.addValue("off");
					result.add(state);					
				} else if ("Color.off".equals(todi.getCommand()) || "Color".equals(todi.getCommand())) {
					// do nothing
				} else {
					// Any other item command is exposed as an event named by its command id, with
					// the single value "call".
					PropertyDescriptor descriptor = new PropertyDescriptor(SenderType.Device,getTypeName(),getGatewayId(),ValueType.String,todi.getCommandId());
					descriptor.addValue("call");
					result.add(descriptor);
				}
			}
		}
		return (PropertyDescriptor[])result.toArray(new PropertyDescriptor[result.size()]);
	}

	public OpenHabDeviceEditor getEditor() {
		return new OpenHabDeviceEditor(this);
	}

	@Override
	public Command createCommand(Node node) {
		return new ItemCommand(this,node);
	}

	@Override
	public Object getPropertyValue(DynamicProperty property) {
		OpenHabGateway gateway = (OpenHabGateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), OpenHabGateway.class);
		if (gateway != null) {
			// The request is sent and then read straight away, so this relies on send
			// finishing before it returns.
			ItemGetRequest request = new ItemGetRequest(gateway,this,property.getPath());
			gateway.send(request);
			// When the request reports an error, the superclass value is returned instead.
			if (request.getError()==null) {
				return request.getThingProperty("state");
			}
		} else {
			Log.logError("No Gateway found with id " + getGatewayName(),LogCategory.CONFIGURATION);
		}
		return super.getPropertyValue(property);
	}

	@Override
	public void executeCommand(Action action, Object[] requestData) {
		// Only a request with exactly one entry, the command name, is handled; any other shape
		// does nothing.
		if (requestData != null && requestData.length == 1) {
			if (action instanceof ColorAction) {
				handleColorCommand((ColorAction)action);
				return;
			}
			// True for any ValueAction, not only color ones; it also decides whether events are
			// fired after queuing.
			boolean isColor = action instanceof ValueAction;
			// The "Color" command from handleColorCommand carries the hex value, which setName
			// fires as a "color" event.
			if (isColor && "Color".equals(requestData[0])) {
				setName(((ValueAction)action).getValue());
			}
			// The single request entry is used as the command name to look up.
			ItemCommand command = (ItemCommand)findCommand((String)requestData[0]);
			if (command == null) {
				Log.logError("Command "+requestData[0]+" not found.",LogCategory.CONFIGURATION);
				return;
			}
			if ("Color".equals(command.getType())) {
				// A copy is converted, so the caller's action keeps its hex value for the event
				// checks below. Example: "#FF0000" gives hsv 0, 1, 1 and so "0,100,100"; the int
				// casts truncate fractions.
				ValueAction copy = (ValueAction)action.copy();
				if (copy.getValue() != null && StringUtils.isColor(copy.getValue())) {		
					int androidColor = Color.parseColor(copy.getValue());
					float[] hsv = new float[3];
					Color.colorToHSV(androidColor, hsv);
					// HUE is out of 360°
					int h = (int)hsv[0];
					// Saturation in Percent
					int s = (int)(hsv[1] * 100.0f);
					// Brightness in Percent
					int b = (int)(hsv[2] * 100.0f);				
					String commandValue = Integer.toString(h)+","+Integer.toString(s)+","+Integer.toString(b);
					copy.setValue(commandValue);
					command.setAction(copy);
				}
			} else {
				command.setAction((ValueAction)action);
			}
			// Looked up as any Gateway type, not only OpenHabGateway, because only enqueueCommand
			// is needed.
			Gateway gw = (Gateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), Gateway.class);
			if (gw != null && command != null) {
				gw.enqueueCommand(this, command);
				// Fire state changing events
				if (isColor) {
					ValueAction ca = (ValueAction)action;
					if ("Color.on".equals(ca.getCommand())) {
						EventDispatcher.fire(new Event(getGatewayId(),"state","on"));
					}
					if ("Color.off".equals(ca.getCommand())) {
						EventDispatcher.fire(new Event(getGatewayId(),"state","off"));
					}
					// Fire a call event only when no color value is set.
					if (ca.getValue() == null) {
						EventDispatcher.fire(new Event(getGatewayId(),ca.getCommand(),"call"));
					}
				}
			} else {
				if (gw == null)
					Log.logError("No Gateway found to execute Command "+requestData[0]+" Gateway ID: "+getGatewayName(),LogCategory.CONFIGURATION);
			}
		}
	}

	/**
	 * Turns a ColorAction into a ValueAction named "Color", "Color.on" or "Color.off" and passes
	 * it back through executeCommand.
	 */
	public void handleColorCommand(ColorAction ca) {
		// On and off states set only the command name; any other state sends the color as the
		// value of command "Color".
		ValueAction temp = new ValueAction(getGatewayId(),"Color");
		if (PowerState.on.equals(ca.getState())) {
			temp.setCommand("Color.on");
		} else if (PowerState.off.equals(ca.getState())) {
			temp.setCommand("Color.off");
		} else {
			temp.setValue(ca.getColor());
		}
		// The command name becomes the single request entry, which executeCommand then looks up
		// with findCommand.
		executeCommand(temp,new Object[]{temp.getCommand()});
	}

	@Override
	public void setName(String name) {
		// The name is not stored; the value is fired as a "color" event, and getName keeps
		// returning the thing's label.
		EventDispatcher.fire(new Event(getGatewayId(),"color",name));
	}

	public boolean canExecute() {
		return true;
	}

	@Override
	public String headerToXml(String prefix) {
		String result = super.headerToXml(prefix);
		// thing and name are written with &, < and > escaped; a null field is written as the
		// text "null".
		result += prefix + "<thing>" + StringUtils.escape(this.thing) + "</thing>\n\r";
		result += prefix + "<name>" + StringUtils.escape(this.name) + "</name>\n\r";
		return result;
	}

	public boolean isDirect() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public String getType() {
		return "OpenHabDevice";
	}

	@Override
	public void connect() {
		super.connect();
		// Once the thing is cached, repeated calls only run super.connect. While the gateway or
		// the thing is missing, the cache stays null and later callers try again; "initialized"
		// fires only on the first success.
		if (this.cachedThing==null) {
			OpenHabGateway gateway = (OpenHabGateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), OpenHabGateway.class);
			if (gateway != null) {
				this.cachedThing = gateway.getThing(this.thing);
				if (cachedThing != null) {
					EventDispatcher.fire(new Event(this.getGatewayId(),"initialized",Boolean.valueOf(true)));
				} else {
					Log.logError("openHab Thing "+this.thing+" not found",LogCategory.CONFIGURATION);
				}
			} else {
				Log.logDebug("Gateway "+this.getGatewayName()+" not found",LogCategory.CONFIGURATION);
			}
		}
	}

	@Override
	public Command createCommand() {
		return new ItemCommand(this);
	}
	
	public void setThing(String thing) {
		this.thing = thing;
	}

	@Override
	public DeviceEditor createEditor() {
		return getEditor();
	}

	/**
	 * Returns the first linked item of the first channel whose type equals itemType, or null when
	 * there is none or the gateway or thing is missing.
	 */
	public String getParameter(String itemType) {
		OpenHabGateway gateway = (OpenHabGateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), OpenHabGateway.class);
		if (gateway != null) {
			OpenHabThing t = gateway.getThing(this.thing);
			if (t != null) {
				for (ItemInfo inf : t.getChannels()) {
					if (inf.getItemType() != null && inf.getItemType().equals(itemType)) {
						String[] devicePropertyNames = inf.getLinkedItemNames();
						if (devicePropertyNames.length>0) {
							return devicePropertyNames[0];
						}
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public GatewayInfo getSettings() {
		OpenHabGateway gateway = (OpenHabGateway)ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), OpenHabGateway.class);
		// Fills the cache first, then returns a ColorItem for the first Color channel that has a
		// linked item.
		if (gateway != null && cachedThing == null) {
			connect();
		}
		if (gateway != null && cachedThing != null) {
			for (ItemInfo inf : this.cachedThing.getChannels()) {
				if ("Color".equals(inf.getItemType())) {
					String[] colorItemNames = inf.getLinkedItemNames();
					if (colorItemNames.length>0) {
						String itemName = colorItemNames[0];
						return new ColorItem(gateway,this,itemName);
					}
				}
			}
		}
		return null;
	}
	
	@Override
	public int getCapabilities() {
		if (cachedThing==null) {
			connect();
		}
		int cap = 0;
		if (cachedThing != null) {
			for (ItemInfo inf : this.cachedThing.getChannels()) {
				// Supports Color & Dimmer
				if ("Color".equals(inf.getItemType())) {
					// Bit 2 marks color support and bit 4 dimmer support. A thing with both a
					// Color and a Dimmer channel gives 6; without a cached thing the result is 0.
					cap=cap | 2;
				}
				if ("Dimmer".equals(inf.getItemType())) {
					cap=cap | 4;
				}
			}
		}
		return cap;
	}

	public String getThing() {
		return thing;
	}

	@Override
	public EditableItem getEditItem() {
		return getEditor();
	}

	@Override
	public String getName() {
		// The label of the cached thing wins over the name read from XML; the XML name is returned
		// only while no thing is found.
		if (cachedThing == null) {
			connect();
			if (cachedThing != null) {
				this.name = cachedThing.getLabel();
			}
		} else {
			this.name = cachedThing.getLabel();
		}
		return name;
	}
}
