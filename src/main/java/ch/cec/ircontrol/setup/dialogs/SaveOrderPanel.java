package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;
import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getSortMode;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.setup.dialogs.CommandSetup.SortMode;

/**
 * The Panel, which edits sorting and order of directory entries.
 *
 */
class SaveOrderPanel extends ListPanel{
	final CommandSetupDialog page;
	SaveOrderPanel(CommandSetupDialog page, String title) {
		super(title);
		this.page=page;
	}
	/**
	 * reads the current Order from the channelAdapter,
	 * and persists it to the directory. It changes
	 * either the ID or the order value, depending of
	 * what the Sort Mode is.
	 */
	@Override  public void onConfirm() {
		for(int i=0;i<page.channelAdapter.getCount();i++) {
			DirectoryEntry entry = (DirectoryEntry)page.channelAdapter.getItem(i);
			// In id mode the list position replaces the id itself, so ids are renumbered without
			// gaps; in order mode only the order value changes.
			if(getSortMode(page.setup).equals(SortMode.id)) {
				// The entry leaves the directory under its old id before it is stored under the new one.
				getEditedDevice(page.setup).getDirectory().removeEntry(entry);
				entry.setId(new Integer(i+1));
			} else
				entry.setOrder(new Integer(i+1));
			CommandSetup.getEditedDevice(page.setup).getDirectory().addEntry(entry);
		}
		page.channelAdapter.notifyDataSetChanged();
    	getEditedDevice(page.setup).save();
	}
	@Override public void onSelectionChanged(Object item) {
		super.onSelectionChanged(item);
        // Edit and delete need a selection, so both buttons are disabled when item is null.
        getEditButton().setEnabled(item!=null);
        getDeleteButton().setEnabled(item!=null);
	}
}
