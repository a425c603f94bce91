/*
 * Opens an edit-channel editor on the directory entry selected in the list panel, and passes this
 * listener so the editor can reach the page after saving.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

class EditChannelListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	final ListPanel panel;
	EditChannelListener(CommandSetupDialog page, ListPanel panel) {
		this.page=page;
		this.panel=panel;
	}
	@Override 
	public void onSingleClick(View v) {
		DirectoryEntry channel=(DirectoryEntry)panel.getSelectedItem();
		ChannelEditor dialog = new EditChannelEditor(this, page.activity, channel);
	}
}
