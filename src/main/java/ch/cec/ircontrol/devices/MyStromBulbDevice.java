/*
 * Device side of one bulb. connect registers a "setstate" ModelCommand template. executeCommand
 * with that id stores the ColorAction in the template and enqueues it on the MyStromBulb gateway
 * found by this device's gateway name, and that gateway's execute later sends it. getSettings
 * supplies a BulbStateRequest for reading the bulb back. getProperties advertises a "state"
 * property with the values on and off and a "color" property.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ModelCommand;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DeviceListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.controls.EditableItem;

import java.util.ArrayList;
import java.util.Arrays;

import org.w3c.dom.Node;

public class MyStromBulbDevice extends ConnectableDevice  implements DeviceListener {

	public MyStromBulbDevice() {
		super();
	}

	public MyStromBulbDevice(Node node) {
		super(node);
	}
		
	@Override
	public String getTypeName() {
		return("MyStrom Bulb Device");
	}
	
	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>();
		// Inherited properties come first, followed by state and color.
		props.addAll(Arrays.asList(super.getProperties()));
		PropertyDescriptor state = new PropertyDescriptor(SenderType.Device, getTypeName(),
				getGatewayId(), ValueType.String, "state");
		state.addValue("on");
		state.addValue("off");
		props.add(state);
		PropertyDescriptor color = new PropertyDescriptor(SenderType.Device, getTypeName(),
				getGatewayId(), ValueType.Color, "color");
		props.add(color);
		
		PropertyDescriptor[] ret = new PropertyDescriptor[props.size()];
		return props.toArray(ret);
	}

	@Override
	public String getType() {
		return("MyStromBulb");
	}


	@Override
	public Command createCommand() {
		return null;
	}

	@Override
	public boolean isRemovable() {
		return false;
	}


	@Override
	public Command createCommand(Node cnode) {
		return null;
	}

	public boolean isVirtual() {
		return(false);
	}

	public boolean isDimmable() {
		return(false);
	}

	@Override
	public boolean isEditable() {
		return(false);
	}

	
	@Override
	public void connect() {
		super.connect();
		// sendState looks this template up by id, so until connect has run it finds nothing to
		// send.
		ModelCommand rc=new ModelCommand(this);
		rc.setCommandId("setstate");
		addCommand(rc);
	}

	@Override
	public void executeCommand(Action action, Object[] extraInfo) {
		// Only a one-element extraInfo holding "setstate" sends anything, and the action is then
		// cast to ColorAction.
		if (extraInfo!=null && extraInfo.length==1 && "setstate".equals(extraInfo[0])){
			ColorAction colAction=(ColorAction) action;
			sendState(colAction);
		}
	}


	public void sendState(ColorAction colAction) {
		// With no gateway of this type registered under the gateway name, the state is silently
		// not sent.
		MyStromBulb hue=ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), MyStromBulb.class);
		if (hue!=null){
			ModelCommand templateCommand=(ModelCommand)getCommand("setstate");
			if (templateCommand!=null){
				// The single template instance is reused, and its model is replaced on each call
				// before enqueueing.
				templateCommand.setModel(colAction);
				hue.enqueueCommand(this, templateCommand);
			}
		}
	}

	
	@Override
	public void setName(String state){
		// Rather than renaming, this forwards the string as a "color" event from this device.
		EventDispatcher.fire(new Event(getGatewayId(), "color", state));
	}



	public boolean supportsState() {
		return true;
	}

	@Override
	public DeviceEditor createEditor() {
		return new MyStromBulbController(this);
	}

	public int getCategory() {
		return(2);
	}
	
	
	@Override
	public GatewayInfo getSettings() {
		// Each call builds a new request bound to the gateway; it returns null when no such
		// gateway is registered.
		MyStromBulb api = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), MyStromBulb.class);
		if (api!=null){
			BulbStateRequest si=new BulbStateRequest(api);
			return(si);
		}
		return null;
	}


	@Override
	public EditableItem getEditItem() {
		return(createEditor());
	}
}
