/*
 * A command identified only by a name string and built with a null device; the name serves as both
 * key and command id. Its model is a MyStromAction built from the target device's id, and it is
 * edited through CommandEditor2.
 */
package ch.cec.ircontrol.command;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.MyStromAction;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

public class StringCommand extends Command {

	String name;
	
	public StringCommand(String name) {
		super(null);
		this.name = name;
	}
	
	@Override
	public Action createModel() {
		Device2 dev = getTargetDevice();
		return new MyStromAction (dev.getId(), getCommandId());
	}

	public StringCommand copyStringCommand() {
		StringCommand ret = new StringCommand(name);
		copyTo(ret);
		return ret;
	}

	@Override
	public Command copy() {
		return copyStringCommand();
	}

	@Override
	public Object clone() {
		return copyStringCommand();
	}
	
	public String getKey() {
		return name;
	}

	@Override
	public String getCommandId() {
		return getKey();
	}

	@Override
	public EditableItem getEditItem() {
		return new CommandEditor2(this);
	}
}
