/*
 * Orders directory entries by ascending order value, using the natural ordering of what getOrder
 * returns; arguments are cast to directory entries.
 */
package ch.cec.ircontrol.setup.dialogs;

import java.util.Comparator;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

/**
 * Sorts entries by order value.
 */
class OrderComparator implements Comparator{
	final CommandSetupDialog page;
	OrderComparator(CommandSetupDialog page) {
		this.page=page;
	}
	public int compareByOrder(DirectoryEntry a1, DirectoryEntry a2) {
		return a1.getOrder().compareTo(a2.getOrder());
	}
	@Override public int compare(Object a, Object b) {
		return compareByOrder((DirectoryEntry)a,(DirectoryEntry)b);
	}
}
