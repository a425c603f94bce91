/*
 * Holds one Hue action: a target device id, a command name and optional light settings (power
 * state, color, brightness, hue, saturation). The settings are read from XML attributes, written
 * back by innerXml as child elements, and copied field by field through onEvent, which copy and
 * clone both use. run2 looks the device id up in ControlRegistry and hands the action itself to
 * executeCommand, with the command as its only argument. Ids ending in "-selected" or "-all" are
 * not registered devices; they are resolved through the matching HueGateway.
 */
package ch.cec.ircontrol.hue;

import org.w3c.dom.Node;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.action.DeviceCommand;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.log.ControlRegistry;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.util.XmlUtils;

public class HueActionCommand extends Action implements DeviceCommand {
	
	private String device;
	private String command;
	private PowerState state;
	private String color;
	private Integer brightness;
	private Integer hue;
	private Integer saturation;

	public HueActionCommand() {}

	public HueActionCommand(String deviceId, String value) {
		this.device = deviceId;
		this.command = value;
	}

	/**
	 * Fields whose attribute is absent stay null, and innerXml later leaves them out.
	 */
	public HueActionCommand(Node node) {
		super(node);
		this.command = XmlUtils.getAttribute(node, "command");
		this.device = XmlUtils.getAttribute(node, "device");
		if (XmlUtils.hasAttribute(node, "state", String.class)) {
			String str = XmlUtils.getAttribute(node, "state");
			// A value equal to on's string form gives on and one equal to off's gives off. Any
			// other value, including an empty one, falls back to on.
			state = PowerState.on.toString().equals(str) ? PowerState.on : PowerState.off.toString().equals(str) ? PowerState.off : PowerState.on;
		} else {
			// not_set records that no state attribute was present, so innerXml writes no <state>
			// element.
			state = PowerState.not_set;
		}
		if (XmlUtils.hasAttribute(node, "color", String.class)) {
			color = XmlUtils.getAttribute(node, "color");
		}
		if (XmlUtils.hasAttribute(node, "brightness", String.class)) {
			brightness = XmlUtils.getIntAttribute(node, "brightness");
		}
		if (XmlUtils.hasAttribute(node, "hue", String.class)) {
			hue = XmlUtils.getIntAttribute(node, "hue");
		}
		if (XmlUtils.hasAttribute(node, "saturation", String.class)) {
			saturation = XmlUtils.getIntAttribute(node, "saturation");
		}
	}

	/**
	 * Copies from this action into the argument, after the base class has handled its own part.
	 * copy depends on this direction to fill a fresh instance.
	 */
	@Override
	public void onEvent(Action action) {
		super.onEvent(action);
		if (action instanceof HueActionCommand) {
			HueActionCommand a = (HueActionCommand) action;
			a.setDevice(device);
			a.setCommand(command);
			a.setBrightness(brightness);
			a.setSaturation(saturation);
			a.setHue(hue);
			a.setColor(color);
			a.setState(state);
		}
	}

	public void setState(PowerState state) {
		this.state = state;
	}

	public void setBrightness(Integer brightness) {
		this.brightness = brightness;
	}

	public void setHue(Integer hue) {
		this.hue = hue;
	}

	public void setSaturation(Integer saturation) {
		this.saturation = saturation;
	}

	@Override
	public Object clone() {
		// Goes through copy, so the result is a new HueActionCommand filled by onEvent, not a
		// field-by-field Object.clone.
		return copy();
	}

	@Override
	public String innerXml(String indent) {
		// Appends the Hue elements after the base class output, and each line ends in "\n\r".
		// Device and command are always written, even when null.
		String xml = super.innerXml(indent);
		xml += indent + "<device>" + device + "</device>\n\r";
		xml += indent + "<command>" + command + "</command>\n\r";
		// A null or not_set state is omitted, as is a null or empty color. The editor stores ""
		// when the color field is blank.
		if ((state != null) && !PowerState.not_set.equals(state)) {
		 xml += indent + "<state>" + state + "</state>\n\r";
		}
		if (color != null && color.length() > 0) {
			xml += indent + "<color>" + color + "</color>\n\r";
		}
		if (hue != null) {
			xml += indent + "<hue>" + hue + "</hue>\n\r";
		}
		if (saturation != null) {
			xml += indent + "<saturation>" + saturation + "</saturation>\n\r";
		}
		if (brightness != null) {
			xml += indent + "<brightness>" + brightness + "</brightness>\n\r";
		}
		return xml;
	}

	@Override
	public String getTypeName() {
		return "HueLight";
	}

	public void setColor(String color) {
		this.color = color;
	}
	
	@Override
	public void run2() {
		Device2 device2 = ControlRegistry.getInstance().findDevice(device);
		String[] args = new String[] {command};
		if (device2 != null) {
			device2.executeCommand(this, args);
		} else {
			// "-selected" is 9 characters, so "bridge1-selected" becomes gateway id "bridge1". The
			// gateway's currently selected device then runs the command. If either lookup fails,
			// the action returns without logging.
			if (device.endsWith("-selected")) {
				String gatewayId = device.substring(0, device.length()-9);
				HueGateway gateway = ControlRegistry.getInstance().findGatewayOfType(gatewayId, HueGateway.class);
				if (gateway == null) return;
				device2 = ControlRegistry.getInstance().findDevice(gateway.getSelectedDeviceId());
				if (device2 == null) return;
				device2.executeCommand(this, args);
			} else if (device.endsWith("-all")) {
				// "-all" is 4 characters, so "bridge1-all" becomes "bridge1".
				String gatewayId = device.substring(0, device.length()-4);
				HueGateway gateway = ControlRegistry.getInstance().findGatewayOfType(gatewayId, HueGateway.class);
				if (gateway == null) return;
				// "-all" supports only setstate. It goes through a temporary group with id "0" on
				// that gateway; the id is set after connect().
				if ("setstate".equals(command)) {
					HueGroup group = new HueGroup();
					group.setParentGatewayId(gateway.getGatewayId());
					group.setDeviceId("all");
					group.connect();
					group.setId("0");
					String[] commandArgs = new String[] {command};
					group.executeCommand(this, commandArgs);
				}
			}  else {
				// Reached only for an unknown id without a pseudo suffix. The gateways are
				// reinitialised, but this run does not retry the command.
				Log.logError("Device not found " + device + "/" + command , LogCategory.CONFIGURATION);
				IRControlApplication.getInstance().reinitGateways(HueGateway.class);	
			}
		}
	}

	@Override
	public void setDevice(String device) {
		this.device = device;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	@Override
	public String getDisplayName() {
		return "Hue Light Action";
	}

	@Override
	public Action copy() {
		// Starts from an empty instance; onEvent then copies the base fields and every Hue field
		// into it.
		HueActionCommand cmd = new HueActionCommand();
		onEvent(cmd);
		return cmd;
	}

	@Override
	public ActionEditor createEditor() {
		return new HueActionEditor(this);
	}

	@Override
	public EditableItem getEditItem() {
		// Builds a new editor on every call.
		return createEditor();
	}
	
	public Integer getBrightness() {
		return brightness;
	}

	public Integer getHue() {
		return hue;
	}

	@Override
	public String getDevice() {
		return device;
	}

	@Override
	public String getCommand() {
		return command;
	}

	public Integer getSaturation() {
		return saturation;
	}

	public String getColor() {
		return color;
	}

	public PowerState getState() {
		return state;
	}

}
