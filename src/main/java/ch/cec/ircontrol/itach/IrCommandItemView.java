package ch.cec.ircontrol.itach;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.CommandEditor;
import ch.cec.ircontrol.command.StringCommand;

/**
 * Editor for a command of the iTach relay device.
 *
 */
public class IrCommandItemView extends CommandEditor
{
	/**
	 * Constructor. Used by the command class.
	 * @param command command to edit
	 */
	protected IrCommandItemView(Command command)
	{
		super(command);
	}

	public StringCommand getChildNode()
	{
		// Always null, so createCommand never builds a new command from this editor.
		return null;
	}

	@Override
	public Command createCommand()
	{
		return(getChildNode());
	}
}
