package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.StringCommand;

/**
 * Editor for a command of the iTach sensor device.
 *
 */
public class IrCommandRecordView extends CommandEditor
{
	/**
	 * Constructor. Used by the command class.
	 * @param command command to edit
	 */
	protected IrCommandRecordView(Command command)
	{
		super(command);
	}

	public StringCommand getChildNode()
	{
		// Always null, so this editor never creates a command.
		return null;
	}

	@Override
	public Command createCommand()
	{
		return(getChildNode());
	}
}
