/*
 * A network device that offers Chromecast playback, mute and volume commands, a readable volume
 * property and a settings editor. executeCommand turns a ChromecastAction into a copy of the named
 * command with the action's value as payload. It queues that copy on the ChromecastGateway found
 * by gateway name, when that gateway is reachable. setState handles volume events sent under the
 * gateway id, passed to the receiver as an int, and initialized or connected events from the
 * gateway name, which start a background volume query through setResponse.
 */
package ch.cec.ircontrol.chromecast;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.ConnectableDevice;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.DeviceSettings;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.event.EventDispatcher;
import ch.cec.ircontrol.event.PropertyDescriptor;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Node;

public class ChromecastDevice extends ConnectableDevice
		implements DeviceSettings {

	/**
	 * No commands are registered here; only the named constructor adds them.
	 */
	public ChromecastDevice() {
		super();
	}
	/**
	 * Registers five commands; only volume is flagged hasVolume, which is what lets the action
	 * editor accept a value for it.
	 */
	public ChromecastDevice(String theName) {
		super.setId(theName);

		ChromecastCommand pauseCmd = new ChromecastCommand(this);
		pauseCmd.setCommandId("pause");
		addCommand(pauseCmd);

		
		ChromecastCommand playCmd = new ChromecastCommand(this);
		playCmd.setCommandId("play");
		addCommand(playCmd);

		ChromecastCommand muteOnCmd = new ChromecastCommand(this);
		muteOnCmd.setCommandId("muteon");
		addCommand(muteOnCmd);

		ChromecastCommand muteOffCmd = new ChromecastCommand(this);
		muteOffCmd.setCommandId("muteoff");
		addCommand(muteOffCmd);	

		ChromecastCommand volumeCmd = new ChromecastCommand(this);
		volumeCmd.setCommandId("volume");
		volumeCmd.setHasVolume(true);
		addCommand(volumeCmd);	
		

	}
	
	@Override
	public String getTypeName() {
	
		return "Chromecast Device";
	}
	@Override
	public PropertyDescriptor[] getProperties() {
		List<PropertyDescriptor> properties = new ArrayList<PropertyDescriptor>();
		properties.addAll(Arrays.asList(super.getProperties()));
		// Exposes an int "volume" property keyed by the gateway id, which setState and
		// executeCommand use as the sender.
		properties.add(new PropertyDescriptor(PropertyDescriptor.SenderType.Device, getTypeName(), getGatewayId(), PropertyDescriptor.ValueType.Int,"volume"));
		return properties.toArray(new PropertyDescriptor[properties.size()]);		
		
	}
	@Override
	public Command createCommand(Node theCommand) {
		return null;
	}

	@Override
	public int getCapabilities() {
		
		return 4;
	}

	@Override
	public void setTimeout(int theTimeout) {
		ChromecastAction adjustAction = new ChromecastAction();
		adjustAction.markExecuted();
		adjustAction.setDevice(getGatewayId());
		adjustAction.setValue(Integer.toString(theTimeout));		
		adjustAction.setCommand("volume");
		adjustAction.execute();
		
	}

	
	@Override
	public void executeCommand(Action theAction, Object[] theParameters) {
		// Runs only with exactly one parameter, taken as the command id; other calls do nothing.
		if (theParameters != null && theParameters.length == 1) {
			ChromecastAction action = (ChromecastAction) theAction;
			ChromecastCommand wrappedCommand = (ChromecastCommand) findCommand((String)theParameters[0]);
			// Works on a copy so the payload set next does not change the registered command.
			ChromecastCommand command = wrappedCommand.createCopy();
			command.setCommand(action.getValue());
			ChromecastGateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), ChromecastGateway.class);
			if (gateway != null &&  gateway.isReachable2()) {
				gateway.enqueueCommand(this, command);
			}
			// The volume event fires even when no reachable gateway was found; for example value
			// 30 fires volume with the string 30.
			if ("volume".equals(command.getCommandId())) {
				EventDispatcher.fire(new Event(getGatewayId(),"volume",command.getCommand()));
			}
		}
		
	}

	@Override
	public void setState(final Event theEvent, final Receiver theReceiver) {
		// Volume events come from the gateway id, while the readiness events below come from the
		// gateway name.
		if (theEvent.getSender() != null && theEvent.getSender().equals(getGatewayId())) {
			if ("volume".equals(theEvent.getProperty()) && theEvent.getValue() instanceof String) {
				final String value = (String) theEvent.getValue();
				if (StringUtils.isNotEmpty(value)) {
					// The string is parsed and delivered on a pool thread, not on the caller's
					// thread; for example 45 reaches the receiver as the int 45.
					ThreadPool.execute(new TaskBase() {
						
						@Override
						public void execute() {
							
							theReceiver.receive(Integer.parseInt(value));
							
						}
					},"Transform ChromeCast Event Volume");
				}
			}
		}
		if (theEvent.getSender() != null && theEvent.getSender().equals(getGatewayName())) {			
			// Either readiness event triggers a fresh volume query, so the receiver gets a value
			// once the gateway can answer.
			if ("initialized".equals(theEvent.getProperty()) && Boolean.TRUE.equals(theEvent.getValue())) {
				setResponse(theReceiver);
			} 
			if ("connected".equals(theEvent.getProperty()) && Boolean.TRUE.equals(theEvent.getValue())) {
				setResponse(theReceiver);
			}			
		}
		
	}

	@Override
	public void setEnabled(boolean theNewValue) {
	
		
	}

	@Override
	public boolean isAvailable() {
		
		return true;
	}
	@Override
	public void setResponse(final Receiver theResponse) {
		Log.logDebug("Try to receive Volume vom Chromecast "+getGatewayName(),LogCategory.GATEWAYCOMM);
		
		// The query runs on a pool thread; with no gateway or no network it ends quietly, and a
		// null volume is only logged without calling the receiver.
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				ChromecastGateway gateway = ControlRegistry.getInstance().findGatewayOfType(getGatewayName(), ChromecastGateway.class);
				if (gateway == null || !gateway.isNetworkAvailable()) {
					return;
				}
				String message = "";
				Integer volume = gateway.getVolume();
				if (volume != null) {
					theResponse.receive(volume);
					message = "Chromecast Device "+getGatewayName()+" get Volume "+volume;
				} else {
					message = "Chromecast Device "+getGatewayName()+" Volume cound not be determined";
				}				
				Log.logDebug(message,LogCategory.GATEWAYCOMM);
				
			}
		},"Receive ChromeCast Volume");		
		
		
	}
	@Override
	public void setPollInterval(int theSeconds) {
		ChromecastAction adjustAction = new ChromecastAction();
		adjustAction.setDevice(getGatewayId());
		adjustAction.setValue(Integer.toString(theSeconds));		
		adjustAction.setCommand("volume");	
		adjustAction.execute();
		
	}
	@Override
	public boolean canLearn() {		
		return false;
	}
	public void setName(String theArg0) {
		
	}
	public boolean supportsCustomCommands() {		
		return false;
	}
	@Override
	public String getType() {
		
		return "Chromecast";
	}
	public boolean supportsPower() {
		
		return false;
	}
	@Override
	public void refresh() {
		super.refresh();
	}
	public boolean supportsNetwork() {		
		return true;
	}
	@Override
	public Command createCommand() {
		
		return null;
	}
	/**
	 * Returns a new ChromecastDeviceOptions on each call, and getEditItem uses it.
	 */
	@Override
	public DeviceEditor createEditor() {
		
		return new ChromecastDeviceOptions(this);
	}
	@Override
	public boolean isReady() {
		
		return false;
	}
	@Override
	public EditableItem getEditItem() {
		return createEditor();
	}


}
