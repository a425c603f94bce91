/*
 * Opens the add-file picture dialog after passing it, as existing files, the pictures that the
 * edited device's directory already references.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;

import android.view.View;

import java.util.ArrayList;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.setup.controls.PictureFile;
import ch.cec.ircontrol.IRControlApplication;

class AddFileListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	AddFileListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		PictureCategoryDialog dialog = new AddFileDialog(this, page.activity, 300, 120);
		ArrayList<PictureFile> files = new ArrayList<PictureFile>();
		for(DirectoryEntry entry:getEditedDevice(page.setup).getDirectory().getEntries()) {
			// A bitmap path is split at its last slash into category and file name, e.g.
			// "tv/news.png" gives category "tv" and file "news.png"; entries whose path has no
			// slash are left out of the list.
			int s=entry.getBitmap().lastIndexOf("/");
			if(s>=0) {
				String catName=entry.getBitmap().substring(0, s);
				String fileName=entry.getBitmap().substring(s+1);
				// The full path puts the app files directory path in front of the relative bitmap
				// path.
				files.add(new PictureFile(fileName, catName, IRControlApplication.getFilesDirPath()+entry.getBitmap()));
			}
		}
		dialog.setExistingFiles(files.toArray(new PictureFile[files.size()]));
		dialog.showDialog();
	}
}
