/*
 * Represents one light on a Hue bridge as a device: the constructor reads the bridge's JSON for
 * the light and registers setstate, getstate and select commands, and the overridden methods turn
 * UI values into bridge traffic. Writes go through HueActionCommand with a brightness or a power
 * state. Reads run a GetLightStateRequest against the HueGateway that ControlRegistry finds by
 * gateway name, either on ThreadPool (setResponse, refresh) or on the caller's thread
 * (refreshCapabilities). Receivers get brightness on a 0 to 100 scale, converted from the bridge's
 * bri value.
 */
package ch.cec.ircontrol.hue;

import android.graphics.Color;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.DeviceEditor;
import ch.cec.ircontrol.device.Refreshable;
import ch.cec.ircontrol.event.Event;
import ch.cec.ircontrol.harmony.json.JsonObjectNode;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Receiver;
import ch.cec.ircontrol.util.StringUtils;
import ch.cec.ircontrol.util.TaskBase;
import ch.cec.ircontrol.util.ThreadPool;

public class HueLight extends HueDevice2 implements Refreshable {

	private String		id;
	private String		name;
	private String		manufacturerName;
	private String		swVersion;
	private String		type;
	private String		modelId;
	/**
	 * Capability bits OR-ed in by refreshCapabilities; nothing here clears them, so bits set by
	 * earlier calls stay set.
	 */
	private int 		capabilities;
	
	public HueLight() {
	}
	
	public HueLight(JsonObjectNode configuredLights) {
		super(configuredLights);
		
		// The id is the JSON node's own name, not one of its attributes.
		id = configuredLights.getName();
		name = configuredLights.getAttribute("name");
		manufacturerName = configuredLights.getAttribute("manufacturername");
		swVersion = configuredLights.getAttribute("swversion");
		type = configuredLights.getAttribute("type");
		modelId = configuredLights.getAttribute("modelid");
		
		HueCommand setState = new HueCommand(this);
		setState.setCommandId("setstate");
		addCommand(setState);
		
		// getstate is built with a null receiver, so its receive() forwards nothing.
		HueCommand getState = new HueStateCommand(this, null);
		getState.setCommandId("getstate");
		addCommand(getState);
		
		HueCommand select = new HueCommand(this);
		select.setCommandId("select");
		addCommand(select);		
	}

	@Override
	public String getTypeName() {
		return "Philips Hue Light";
	}

	@Override
	public String getGatewayId() {
		// With gateway name "bridge" and base id "3" this yields "HUE-bridge-3"; setState compares
		// event senders against exactly this string.
		return "HUE-" + getGatewayName() + "-" +  super.getGatewayId();
	}
	
	public String getId() {
		return id;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getManufacturerName() {
		return manufacturerName;
	}

	public String getSwVersion() {
		return swVersion;
	}

	public String getType() {
		return type;
	}

	public String getModelId() {
		return modelId;
	}

	/**
	 * The light type reported by the bridge, shown after the id in device lists.
	 */
	@Override
	public String getSubtitle() {
		return type;
	}
	
	@Override
	public void setTimeout(int brightness) {		
		// Builds a setstate command addressed by this light's gateway id, carrying the int
		// argument as brightness and no on/off state.
		HueActionCommand command = new HueActionCommand(getGatewayId(), "setstate");
		command.setBrightness(Integer.valueOf(brightness));
		// Marked executed before execute(), unlike setPollInterval, which leaves the mark unset.
		command.markExecuted();

		command.execute();
	}	

	@Override
	public void setState(Event event, Receiver receiver) {
		// "color": "#ff8ac0"

		if (event.getSender() == null || !event.getSender().equals(getGatewayId())) {
			return;
		}
		if ("color".equals(event.getProperty())) {
			String colorString = (String) event.getValue();
			// An unparsable color string makes parseColor throw IllegalArgumentException.
			int color = Color.parseColor(colorString);
			float[] hsv = new float[3];
			Color.colorToHSV(color, hsv);
			
			// Brightness is the HSV value scaled to 0-100 and truncated: for "#ff8ac0" the largest
			// channel is 255, so the value is 1.0 and the result 100; "#808080" gives 128/255 ≈
			// 0.502, so 50.
			int brightness = (int) (hsv[2] * 100);
			receiver.receive(brightness);
		}
	}	
	
	@Override
	public void setResponse(final Receiver receiver) {
		

		// The state request blocks on the bridge, so it runs on ThreadPool and the receiver is
		// called from that worker thread.
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				HueGateway gateway = ControlRegistry.getInstance().findGatewayOfType(HueLight.this.getGatewayName(), HueGateway.class);
				GetLightStateRequest stateRequest = new GetLightStateRequest(gateway, HueLight.this);
				gateway.processRequest(stateRequest);
				// On a bridge error the receiver gets no call at all.
				if (stateRequest.getErrorDescription() == null) {
					PowerState power = stateRequest.getPowerState();
					if (PowerState.on.equals(power)) {
						String brightness = stateRequest.getParameter("bri");
					    if (StringUtils.isNotEmpty(brightness)) {
							// bri is scaled to 0-100 with integer division: 254 gives 100, 127
							// gives 50, 1 gives 0.
							int newBrightness = Integer.parseInt(brightness) * 100 / 254;
					
							receiver.receive(newBrightness);						
					    }
					}
					else {
						// Any power state other than on is reported as -1.
						receiver.receive(-1);
					}
				}
			}
		}, "Hue Light State Process");
	}

	@Override
	public void setEnabled(boolean value) {		
		HueActionCommand command = new HueActionCommand(getGatewayId(), "setstate");
		command.setState(value ? PowerState.on : PowerState.off);
		// Same sequence as setTimeout, with an on/off state in place of a brightness.
		command.markExecuted();
		
		command.execute();
	}
	
	@Override
	public void setPollInterval(int newBrightness) {
		HueActionCommand command = new HueActionCommand(getGatewayId(), "setstate");
		command.setBrightness(Integer.valueOf(newBrightness));
		command.execute();		
	}
	
	public String getDeviceType() {
		return "HueLight";
	}

	@Override
	public boolean isReady() {
		return false;
	}	
	
	@Override
	public void refreshCapabilities() {
		// Runs on the caller's thread, unlike setResponse; if no gateway is found, capabilities
		// stay as they were.
		HueGateway gateway = ControlRegistry.getInstance().findGatewayOfType(HueLight.this.getGatewayName(), HueGateway.class);
		
		if (gateway != null) { 
			GetLightStateRequest stateRequest = new GetLightStateRequest(gateway, HueLight.this);
			gateway.processRequest(stateRequest);
			// set capability bits by the state attributes the light reports
			if (stateRequest.getErrorDescription() == null) {
				// An answered request sets 8, bri adds 4, hue adds 2 only when bri is also
				// present, and ct adds 2 on its own; a reply with bri and ct but no hue gives
				// 8|4|2 = 14.
				capabilities |= 8;
				String brightness = stateRequest.getParameter("bri");
				if (brightness != null) {
					capabilities |= 4;
					String hue	  = stateRequest.getParameter("hue");
					if (hue != null) {
						capabilities |= 2;
					}
				}
				String ct = stateRequest.getParameter("ct");
				if (ct != null) {
					capabilities |= 2;
				}
			}
		}
	}	
	
	@Override
	public void refresh() {
		ThreadPool.execute(new TaskBase() {
			
			@Override
			public void execute() {
				// Only a dirty light is sent, and markStored is called after the request whatever
				// its result.
				if (isDirty()) {
					HueGateway gateway = ControlRegistry.getInstance().findGatewayOfType(HueLight.this.getGatewayName(), HueGateway.class);
					gateway.processRequest(new UpdateNameRequest(gateway, HueLight.this));
					markStored();
				}
			}
		}, "Save HueLight Attribute");
	}	
	
	@Override
	public DeviceEditor createEditor() {
		return new HueLightEditor(this);
	}

	@Override
	public int getCapabilities() {
		return capabilities;
	}

	public void setName(String name) {
		// Changes only the local name; refresh() sends names to the bridge only when isDirty()
		// reports true.
		this.name = name;
		
	}

	@Override
	public boolean isSupported() {
		return true;
	}

	@Override
	public EditableItem getEditItem() {
		// Each call builds a new editor.
		return createEditor();
	}

	public boolean isHidden() {
		return false;
	}	
}
