/*
 * Channel editor for a new entry. When saved, the entry is added to the page's channel list and to
 * the edited device's directory, and then the device is saved.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;

import android.app.Activity;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

class NewChannelEditor extends ChannelEditor{
	final AddChannelListener listener;
	NewChannelEditor(AddChannelListener listener, Activity context, DirectoryEntry channel
			 ) {
		super(context, channel);
		this.listener=listener;

	}
	@Override public void onChannelSaved() {
		DirectoryEntry entry =getChannel();
		listener.page.channelAdapter.add(entry);
		getEditedDevice(listener.page.setup).getDirectory().addEntry(entry);
    	getEditedDevice(listener.page.setup).save();

	}
}
