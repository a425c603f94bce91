package ch.cec.ircontrol.commands;

/**
 * Moves an entry from the old location to the new location.
 * 
 *
 */
public class Move extends BluesoundCommand {
	public Move(String oldLoc, String newLoc) {
		super("Move");
		this.addParameter("old", oldLoc);
		this.addParameter("new", newLoc);
	}
}
