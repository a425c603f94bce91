/*
 * Builds a RemoveSlave request for the given slave ids, joined as in AddSlave.
 */
package ch.cec.ircontrol.commands;

/**
 * Remove a slave from a master
 * 
 *
 */
public class RemoveSlave extends BluesoundCommand {

	public RemoveSlave(String[] slaves) {
		super("RemoveSlave");

		String slaveList = "";
		for(final String s : slaves) {
			if(slaveList.length() > 0) {
				slaveList += "%2C";
			}
			slaveList += s;
		}

		this.addParameter("slaves", slaveList);
	}

	/**
	 * The reply's SyncStatus element is the root from which the base class loads attributes and
	 * elements.
	 */
	@Override
	protected String getRootTag() {
		return "SyncStatus";
	}

}
