/*
 * Orders commands by command id, ignoring case, e.g. "Power" sorts before "volume".
 */
package ch.cec.ircontrol.setup.dialogs;

import java.util.Comparator;

import ch.cec.ircontrol.command.Command;

/**
 * Sorts Commands by Id
 */
class CommandIdComparator implements Comparator{
	final CommandSetupDialog page;
	CommandIdComparator(CommandSetupDialog page) {
		this.page=page;
	}
	public int compareByName(Command c1, Command c2) {
		// If either side is null, the two count as equal and no exception is thrown.
		if((c1==null)||(c2==null))
			return 0;
		return c1.getCommandId().toLowerCase().compareTo(
				c2.getCommandId().toLowerCase());
	}
	@Override public int compare(Object a, Object b) {
		return compareByName((Command)a,(Command)b);
	}
}
