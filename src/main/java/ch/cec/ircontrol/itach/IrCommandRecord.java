/*
 * Wraps a command ID in a command that becomes a generic device action aimed at its owning device
 * and that ID; copy and clone both return a duplicate built from the same ID, and editing opens an
 * IrCommandRecordView.
 */
package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.GenericDeviceAction;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.controls.EditableItem;

/**
 * Command of the iTach sensor device identified by its command ID.
 *
 */
public class IrCommandRecord extends Command
{
	String id;
	
	public IrCommandRecord(String commandId)
	{
		super(null);
		this.id = commandId;
	}
	
	@Override
	public Action createModel()
	{
		// The owning device must be set before this runs, because its ID becomes the action's
		// target.
		Device2 device = getRemote();
		
		return new GenericDeviceAction(device.getId(), getCommandId());
	}
	
	public String getItemId()
	{
		return id;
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
	 * Both copy and clone delegate here, so the new record keeps this ID before copyTo is applied
	 * to it.
	 */
	public IrCommandRecord duplicate()
	{
		IrCommandRecord copy = new IrCommandRecord(id);
		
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
		return(new IrCommandRecordView(this));
	}
}
