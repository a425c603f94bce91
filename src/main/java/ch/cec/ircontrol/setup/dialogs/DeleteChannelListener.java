/*
 * Opens the delete confirmation for the directory entry selected in the list panel.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

class DeleteChannelListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	final ListPanel panel;
	DeleteChannelListener(CommandSetupDialog page, ListPanel panel) {
		this.page=page;
		this.panel=panel;
	}
	@Override 
	public void onSingleClick(View v) {
		// The selected item is cast to a directory entry; the dialog puts its name in the
		// question.
		DirectoryEntry entry = (DirectoryEntry)panel.getSelectedItem();
		DeleteChannelDialog dialog = new DeleteChannelDialog(this, page.activity, scaleValue(400), scaleValue(120), scaleValue(400), scaleValue(265), entry);
		dialog.showDialog();
		dialog.setTitle("Delete Channel");
	}
}
