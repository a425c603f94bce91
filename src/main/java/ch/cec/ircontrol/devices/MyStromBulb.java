/*
 * Gateway for one bulb reached over REST, owning a single MyStromBulbDevice that it creates and
 * registers with ControlRegistry. execute turns that device's "setstate" command into a
 * PowerCommandRequest, sends it and, when no error is reported, fires an on/off state event.
 * setInfo sends PowerRequest instances such as BulbStateRequest and ignores other GatewayInfo
 * types.
 */
package ch.cec.ircontrol.devices;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.ColorAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.ModelCommand;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.gateway.GatewayInfo;
import ch.cec.ircontrol.gateway.RestGateway;
import ch.cec.ircontrol.hue.PowerState;
import ch.cec.ircontrol.controls.EditableItem;

import org.w3c.dom.Node;

public class MyStromBulb extends RestGateway {

	private MyStromBulbDevice device=null;
	
	public static int getDefaultPort() {
		return (80);
	}
	
	
	public MyStromBulb() {
		super();
	}

	public MyStromBulb(Node item) {
		super(item);
		initDevice();
	}

	/**
	 * Both the XML constructor and initialize call this, and the null check keeps it to one device
	 * and one registration. The device's id and gateway id both take this gateway's id, which is
	 * what group and registry lookups by id rely on.
	 */
	private void initDevice() {
		if (device==null){
			device=new MyStromBulbDevice();
			device.setId(this.getGatewayId());
			device.setGatewayId(getGatewayId());
			device.connect();
			ControlRegistry.getInstance().addDevice(device);
		}
	}


	@Override
	public String getTypeName() {
		return ("MyStrom Bulb");
	}


	@Override
	public void initialize() {
		super.initialize();
		initDevice();
	}


	@Override
	public void execute(Device2 device2, Command command) {
		// Only "setstate" is handled, and the command is assumed to be a ModelCommand carrying a
		// ColorAction.
		if ("setstate".equals(command.getCommandId())){
			PowerCommandRequest gi=new PowerCommandRequest(this,(ModelCommand)command);
			send(gi);
			// The event's sender is device2's gateway id; a null or not_set state fires nothing.
			if (gi.getError()==null){
				ColorAction colAction = ((ModelCommand)command).getModel();
				if (colAction.getState()!=null && colAction.getState().equals(PowerState.on)){
					EventDispatcher.fire(new Event(device2.getGatewayId(), "state", "on"));
				}else if (colAction.getState()!=null && colAction.getState().equals(PowerState.off)){
					EventDispatcher.fire(new Event(device2.getGatewayId(), "state", "off"));
				}
			}
		}
		
	}

	@Override
	public void setInfo(GatewayInfo gi) {
		if (gi instanceof PowerRequest)
			send((PowerRequest)gi);
	}


	public MyStromBulbDevice getDevice() {
		return device;
	}


	@Override
	public boolean isNetworkAvailable() {
		return super.isNetworkAvailable();
	}



	@Override
	public boolean hasWorkerThread() {
		return true;
	}


	@Override
	public int getIconResource() {
		return (R.drawable.ktip);
	}


	@Override
	public String getXmlType() {
		return("MyStromBulb");
	}


	@Override
	public EditableItem getEditItem() {
		return (new GatewayConfig(this));
	}
	
}
