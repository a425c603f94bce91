package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.controls.EditableItem;

/**
 * Command of the iTach relay device identified by its command ID.
 *
 */
public class IrCommandItem extends Command
{
	String commandId;

	/**
	 * Constructor
	 * @param commandId The identification of the command 
	 */
	public IrCommandItem(String commandId)
	{
		// The base is given no remote here; createModel calls getRemote, which must be set before
		// use.
		super(null);
		this.commandId = commandId;
	}
	
	@Override
	public Action createModel()
	{
		Device2 device = getRemote();
		
		// The action refers to the command by ID, so the device must still list a command with
		// that ID when the action runs.
		return new GenericDeviceAction(device.getId(), getCommandId());
	}
	
	/**
	 * Gets the command ID of the  command
	 * @return command ID of the  command
	 */
	public String getItemId()
	{
		return commandId;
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
	
	/**
	 * Creates a copy of the object.
	 * @return A copy of the object.
	 */
	public IrCommandItem duplicate()
	{
		// copyTo copies the base-class state, which the constructor does not set.
		IrCommandItem copy = new IrCommandItem(commandId);
		
		copyTo(copy);
				
		return copy;
	}

	@Override
	public String getCommandId()
	{
		return(getItemId());
	}

	@Override
	public EditableItem getEditItem()
	{
		return(new IrCommandItemView(this));
	}
}
