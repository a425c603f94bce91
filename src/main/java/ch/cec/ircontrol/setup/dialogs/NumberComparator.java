/*
 * Orders directory entries by ascending id, using the natural ordering of what getId returns; both
 * arguments are cast to directory entries.
 */
package ch.cec.ircontrol.setup.dialogs;

import java.util.Comparator;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

/**
 * Sorts entries by Id
 */
class NumberComparator implements Comparator{
	final CommandSetupDialog page;
	NumberComparator(CommandSetupDialog page) {
		this.page=page;
	}
	public int compareByNumber(DirectoryEntry a1, DirectoryEntry a2) {
		return a1.getId().compareTo(a2.getId());
	}
	@Override public int compare(Object a, Object b) {
		return compareByNumber((DirectoryEntry)a,(DirectoryEntry)b);
	}
}
