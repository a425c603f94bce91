/*
 * Builds an AddSlave request listing the given slave ids.
 */
package ch.cec.ircontrol.commands;

/**
 * Add a slave to a player
 *
 */
public class AddSlave extends BluesoundCommand {

	public AddSlave(String[] slaves) {
		super("AddSlave");

		String slaveList = "";
		for(final String s : slaves) {
			// The separator "%2C" is an encoded comma, so {"a","b"} gives "a%2Cb".
			if(slaveList.length() > 0) {
				slaveList += "%2C";
			}
			slaveList += s;
		}

		this.addParameter("slaves", slaveList);
	}

	@Override
	protected String getRootTag() {
		return "addSlave";
	}
}
