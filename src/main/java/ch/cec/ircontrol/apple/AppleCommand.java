/*
 * Holds one Apple TV remote command identified by its command id; copy and clone build a new
 * instance with the same remote and id and then apply copyTo. It provides neither a model action
 * nor an edit item, returning null for both.
 */
package ch.cec.ircontrol.apple;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.device.Device2;

public class AppleCommand extends Command
{

	public AppleCommand(Device2 aRemote, String commandId)
	{
		super(aRemote);
		setCommandId(commandId);
	}

	@Override
	public Action createModel()
	{
		return null;
	}
	
	public void copyTo(AppleCommand aTarget)
	{
		super.copyTo(aTarget);
	}
	
	public AppleCommand duplicate()
	{
		AppleCommand lDest = new AppleCommand(getRemote(), getCommandId());
		copyTo(lDest);
		return lDest;
	}

	@Override
	public Command copy()
	{
		return duplicate();
	}

	@Override
	public Object clone()
	{
		return duplicate();
	}

	@Override
	public EditableItem getEditItem()
	{
		return null;
	}
}
