/*
 * Compares directory entries by ascending id through compareTo on the id values; non-entry
 * arguments fail the cast in compare.
 */
package ch.cec.ircontrol.setup.dialogs;

import java.util.Comparator;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

/**
 * Sorts entries by Id
 */
class NumberSortComparator implements Comparator{
	final CommandSetupDialog page;
	NumberSortComparator(CommandSetupDialog page) {
		this.page=page;
	}
	public int compareByNumber(DirectoryEntry a1, DirectoryEntry a2) {
		return a1.getId().compareTo(a2.getId());
	}
	@Override public int compare(Object a, Object b) {
		return compareByNumber((DirectoryEntry)a,(DirectoryEntry)b);
	}
}
