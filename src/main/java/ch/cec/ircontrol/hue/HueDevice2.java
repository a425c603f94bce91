/*
 * Base class for Hue lights and groups that come from one entry of the bridge's JSON. It adds a
 * "state" property (values on and off) and a "color" property to the inherited ones. It turns
 * actions into commands that it queues on the gateway found under getGatewayName. The gateway id
 * can only be set through setParentGatewayId, because setGatewayId is overridden to do nothing.
 * Two instances count as equal when their unique ids match, so a device read again from the bridge
 * matches the one already held in a list.
 */
package ch.cec.ircontrol.hue;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DeviceSettings;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.gateway.Gateway;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.controls.EditableItem;

public abstract class HueDevice2 extends ConnectableDevice implements DeviceSettings {

	/**
	 * Taken from the entry's "uniqueid" attribute, or from the entry name when that attribute is
	 * absent; equals compares devices by this value.
	 */
	private String uniqueId;

	public HueDevice2() {
		super();
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> result = new ArrayList<PropertyDescriptor>();
		// The superclass descriptors come first, and the state and color descriptors follow in
		// that order.
		result.addAll(Arrays.asList(super.getProperties()));
		PropertyDescriptor pd = new PropertyDescriptor(SenderType.Device, getTypeName(),
				getGatewayId(), ValueType.String, "state");
		pd.addValue("on");
		pd.addValue("off");
		result.add(pd);
		pd = new PropertyDescriptor(SenderType.Device, getTypeName(),
				getGatewayId(), ValueType.Color, "color");
		result.add(pd);
		return (PropertyDescriptor[]) result.toArray(new PropertyDescriptor[result.size()]);
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public HueDevice2(JsonObjectNode subNode) {
		super();
		// The JSON entry name, which is the bridge's key for the light or group, becomes the
		// device id.
		setDeviceId(subNode.getName());
		uniqueId = subNode.getAttribute("uniqueid");
		if (uniqueId == null) {
			uniqueId = subNode.getName();
		}
	}

	@Override
	public void executeCommand(Action action, Object[] parameters) {
		// With one parameter, the parameter is a command id that must match a command registered
		// on this device.
		if (parameters != null && parameters.length == 1) {
			HueCommand command = (HueCommand) getCommand((String) parameters[0]);
			if (command != null) {
				// The action must be a HueActionCommand, or this cast throws ClassCastException.
				command.setAction((HueActionCommand) action);
				Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(),
						Gateway.class);
				if (gateway != null && command != null) {
					gateway.enqueueCommand(this, command);
				} else {
					// With no gateway, the error is logged and the command is dropped without
					// being queued.
					if (gateway == null)
						Log.logError("No Gateway found to execute Command " + parameters[0]
								+ " Gateway ID: " + getGatewayName(), LogCategory.CONFIGURATION);
				}
			} else {
				Log.logError("No Command found with id " + parameters[0],
						LogCategory.CONFIGURATION);
			}
		} else if (parameters != null && parameters.length == 2) {
			// With two parameters, the second must be a Receiver that will get the state read back
			// from the bridge. The first is used only in the error message.
			HueStateCommand command = new HueStateCommand(this,
					(Receiver) parameters[1]);
			command.setAction((HueActionCommand) action);
			Gateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(),
					Gateway.class);
			if (gateway != null && command != null) {
				gateway.enqueueCommand(this, command);
			} else {
				if (gateway == null)
					Log.logError("No Gateway found to execute Command " + parameters[0]
							+ " Gateway ID: " + getGatewayName(), LogCategory.CONFIGURATION);
			}
		}
	}

	public void sendState(String value, HueRequest callback) {
		// Fires the event under this device's gateway id and passes the request along, so
		// listeners can reach the bridge response.
		EventDispatcher.fire(new Event(getGatewayId(), "state", value, callback));
	}

	@Override
	public boolean canLearn() {
		return false;
	}

	public boolean canRepeat() {
		return false;
	}

	/**
	 * Calls made through this setter are ignored; setParentGatewayId reaches the superclass setter
	 * directly.
	 */
	@Override
	public void setGatewayId(String deviceId) {
		//do nothing
	}

	public boolean canToggle() {
		return false;
	}

	@Override
	public Command createCommand() {
		return null;
	}

	@Override
	public DeviceEditor createEditor() {
		//default editor is not provided
		return null;
	}

	@Override
	public EditableItem getEditItem() {
		// Returns null here, because createEditor returns null; subclasses that supply an editor
		// also get an edit item.
		return createEditor();
	}

	@Override
	public void connect() {
		super.connect();
		// The "initialized" event is fired only after the superclass connect has finished.
		EventDispatcher.fire(new Event(getGatewayId(), "initialized", Boolean.TRUE));
	}

	@Override
	public Command createCommand(Node node) {
		// no commands from xml
		return null;
	}

	public boolean isNetworkDevice() {
		return true;
	}

	/**
	 * Lights and groups live on the bridge: they get no device file of their own, and saving the
	 * devices pushes their changes to the bridge (Refreshable.refresh).
	 */
	@Override
	public boolean isPersistent() {
		return false;
	}

	/**
	 * Stores the bridge id as the device id in the superclass.
	 */
	public void setDeviceId(String deviceId) {
		super.setId(deviceId);
	}

	/**
	 * Sets the bridge gateway the device belongs to, past the no-op setGatewayId override.
	 */
	public void setParentGatewayId(String gatewayId) {
		super.setGatewayId(gatewayId);
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

	@Override
	public boolean equals(Object o) {
		// Falls back to the superclass equality only when this instance has no unique id. For
		// example, two HueGroup objects from separate bridge scans with the same "uniqueid" are
		// equal, so contains and remove on the gateway's device list treat them as the same group.
		if (o instanceof HueDevice2 && getUniqueId() != null) {
			return getUniqueId().equals(((HueDevice2) o).getUniqueId());
		} else {
			return super.equals(o);
		}
	}

}
