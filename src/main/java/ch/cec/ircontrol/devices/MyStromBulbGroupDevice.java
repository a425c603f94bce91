/*
 * Groups bulbs by device id. The ids are read from the "bulb" children of the XML node and written
 * back by headerToXml. sendState and setName look up each id as a MyStromBulbDevice in
 * ControlRegistry and forward to it. Settings and gateway name are taken from the first bulb in
 * the list. executeCommand also fires the group's own state event.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ModelCommand;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DeviceListener;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.event.PropertyDescriptor.SenderType;
import ch.cec.ircontrol.event.PropertyDescriptor.ValueType;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.util.XmlUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class MyStromBulbGroupDevice extends ConnectableDevice  implements DeviceListener {
	/**
	 * Kept in insertion order; addBulb appends without checking for duplicates, so an id added
	 * twice is sent to twice.
	 */
	private ArrayList<String> bulbIds = new ArrayList<String>();
  
	public MyStromBulbGroupDevice() {
		super();
		
	}

	public MyStromBulbGroupDevice(Node cnode) {
		super(cnode);
		try {
			// Text nodes and elements not named "bulb" are skipped; an exception is logged and the
			// ids read before it are kept.
			for (Node n : XmlUtils.getChildNodes(cnode, null)) {
				if (n != null && !(n instanceof Text)
						&& "bulb".equals(n.getNodeName())) {
					bulbIds.add(XmlUtils.getText(n));
				}
			}
		} catch (Exception e1) {
Log.logErrorWithCause("Error while building MyStromBulbGroup", LogCategory.GATEWAYCOMM, e1);		
		}
	}

	@Override
	public String getTypeName() {
		return("MyStrom Bulb Group");
	}

	@Override
	public String getType() {
		return("MyStromBulbGroup");
	}

	public String getExtraXml(String indent) {
		return("");
	}

	
	@Override
	public DeviceEditor createEditor() {
		return new BulbSettings(this);
	}

	/**
	 * Paired with addBulb to rebuild membership in memory; the change reaches XML only through
	 * headerToXml.
	 */
	public void clearBulbs(){
		bulbIds.clear();
	}

	@Override
	public Command createCommand() {
		return null;
	}

	public boolean isHidden() {
		return(false);
	}
	
	public boolean isDimmable() {
		return(false);
	}

	@Override
	public PropertyDescriptor[] getProperties() {
		ArrayList<PropertyDescriptor> props = new ArrayList<PropertyDescriptor>();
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
	public Command createCommand(Node cnode) {
		return null;
	}

	@Override
	public void executeCommand(Action action, Object[] extraInfo) {
		// The cast precedes the extraInfo check, so any action passed here must be a ColorAction.
		ColorAction colAction=(ColorAction) action;
		if (extraInfo!=null && extraInfo.length==1 && "setstate".equals(extraInfo[0])){
			sendState(colAction);
		}
			// The state event fires whatever extraInfo holds, even when nothing was sent; only on
			// and off produce one.
			if (colAction.getState()!=null && colAction.getState().equals(PowerState.on)){
				EventDispatcher.fire(new Event(getGatewayId(), "state", "on"));
			}else if (colAction.getState()!=null && colAction.getState().equals(PowerState.off)){
				EventDispatcher.fire(new Event(getGatewayId(), "state", "off"));
			}
	}


	public void sendState(ColorAction colAction) {
		// Each bulb enqueues on its own gateway, so members on different gateways each receive the
		// same action.
		Iterator<String> iter=bulbIds.iterator();
		while (iter.hasNext()){
			// Each id is resolved through the registry; an id with no registered bulb is skipped.
			MyStromBulbDevice bulb = ControlRegistry.getInstance().findDeviceOfType(iter.next(), MyStromBulbDevice.class);
			if (bulb!=null){
				bulb.sendState(colAction);
			}
		}
		
	}


	public void addBulb(MyStromBulbDevice bulb) {
		// Stores the bulb's gateway id, which MyStromBulb also uses as the device id, so
		// findDeviceOfType can resolve it.
		bulbIds.add(bulb.getGatewayId());
	}

	@Override
	public void setName(String state) {
		// The group's own color event fires before those of its members.
		EventDispatcher.fire(new Event(getGatewayId(), "color", state));
		Iterator<String> iter=bulbIds.iterator();
		while (iter.hasNext()){
			MyStromBulbDevice bulb = ControlRegistry.getInstance().findDeviceOfType(iter.next(), MyStromBulbDevice.class);
			bulb.setName(state);
		}
	}



	public boolean isVirtual() {
		return false;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

	@Override
	public String headerToXml(String indent) {
		// Writes one id element, then one bulb element per id in list order, each line ending in
		// "\n\r"; the XML constructor reads the bulb elements back.
		String ret=super.headerToXml(indent)
				+indent+"<id>"+getGatewayId()+"</id>\n\r";
		Iterator<String> iter=bulbIds.iterator();
		while (iter.hasNext()){
			ret+=indent+"<bulb>"+iter.next()+"</bulb>\n\r";
		}
		return(ret);
	}

	
	@Override
	public GatewayInfo getSettings() {
		// An empty list or an unregistered first bulb gives null; the other members are not
		// consulted.
		if (bulbIds.size()>0){
			MyStromBulbDevice bulb = ControlRegistry.getInstance().findDeviceOfType(bulbIds.get(0), MyStromBulbDevice.class);
			if (bulb!=null){
				return(bulb.getSettings());
			}
		}
		return(null);
	}
	
	
	@Override
	public void connect() {
		super.connect();
		ModelCommand rc=new ModelCommand(this);
		rc.setCommandId("setstate");
		addCommand(rc);
	}
	
	public int getCategory() {
		return(2);
	}

	public String[] getBulbIds() {
		// Returns a copy, so callers cannot change the group's membership through it.
		return(bulbIds.toArray(new String[bulbIds.size()]));
	}

	@Override
	public String getGatewayName() {
		// Falls back to an empty string rather than null when no first bulb is found.
		if (bulbIds.size()>0){
			MyStromBulbDevice bulb = ControlRegistry.getInstance().findDeviceOfType(bulbIds.get(0), MyStromBulbDevice.class);
			if (bulb!=null){
				return(bulb.getGatewayName());
			}
		}
		return "";
	}

	
	@Override
	public EditableItem getEditItem() {
		return(createEditor());
	}
	
}
