/*
 * Turns the picture files confirmed in the category dialog into new directory entries of the
 * edited device, adding each to the page's channel list and the device directory, then saves the
 * device once before the base confirm runs.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;

import android.app.Activity;

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;

class AddFileDialog extends PictureCategoryDialog {
	final AddFileListener listener;
	AddFileDialog(AddFileListener listener, Activity parent, int width, int height) {
		super(parent, width, height);
		this.listener=listener;
	}

	@Override 
	public void onConfirm() {
		for(String path:getSelectedFiles()) {
			// The entry name is the file name without its folder and extension, e.g. "tv/news.png"
			// gives "news".
			String name=path.substring(path.lastIndexOf("/")+1, path.lastIndexOf("."));
			DirectoryEntry entry = new DirectoryEntry(name, path);
			listener.page.channelAdapter.add(entry);
			getEditedDevice(listener.page.setup).getDirectory().addEntry(entry);
		}
    	getEditedDevice(listener.page.setup).save(); 
		super.onConfirm();
	}

}
