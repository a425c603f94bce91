/*
 * Wraps a HueActionCommand so the Hue settings can be read through the Command type. Every getter
 * delegates to the attached action, so setAction must be called before any of them, or they throw
 * a NullPointerException. copy and clone both go through copyCommand, which builds a new instance
 * on the same remote and fills it with copyTo.
 */
package ch.cec.ircontrol.hue;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

public class HueCommand extends Command {

	private HueActionCommand action;

	public HueCommand(Device2 device) {
		super(device);
	}

	@Override
	public Action createModel() {
		// No model is produced for this command type.
		return null;
	}

	public void setAction(HueActionCommand action) {
		this.action = action;
	}

	public Integer getBrightness() {
		return action.getBrightness();
	}

	@Override
	public Command copy() {
		return copyCommand();
	}

	@Override
	public Object clone() {
		return copyCommand();
	}

	public String getColor() {
		return action.getColor();
	}

	public PowerState getState() {
		return action.getState();		
	}

	public String getCommand() {
		return action.getCommand();
	}

	public Integer getHue() {
		return action.getHue();
	}

	public Integer getSaturation() {
		return action.getSaturation();
	}

	public HueCommand copyCommand() {
		HueCommand cmd = new HueCommand(getRemote());
		copyTo(cmd);
		return cmd;
	}

	@Override
	public EditableItem getEditItem() {
		return null;
	}

}
