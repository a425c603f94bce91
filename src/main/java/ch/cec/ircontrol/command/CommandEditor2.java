/*
 * Editor whose createCommand delegates to getCommand, which returns null in this class.
 */
package ch.cec.ircontrol.command;

public class CommandEditor2 extends CommandEditor {

	protected CommandEditor2(Command c) {
		super(c);
	}

	
	public StringCommand getCommand() {
		return null;
	}
	
	@Override
	public Command createCommand() {
		return getCommand();
	}
}
