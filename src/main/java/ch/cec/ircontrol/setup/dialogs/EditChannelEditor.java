/*
 * Once the editor saves an existing entry, the page's channel list is redrawn and the edited
 * device is saved. The entry already sits in the directory, so nothing is added.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;

import android.app.Activity;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

/***
 * Channel editor for modifying existing 
 * Channels
 */
class EditChannelEditor extends ChannelEditor{
	final EditChannelListener listener;
	EditChannelEditor(EditChannelListener listener, Activity context, DirectoryEntry channel
			 ) {
		super(context, channel);
		this.listener=listener;
	}
	@Override public void onChannelSaved() {
		listener.page.channelAdapter.notifyDataSetChanged();
    	getEditedDevice(listener.page.setup).save();
	}
}
