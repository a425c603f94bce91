/*
 * Directory browser whose confirm copies the selected file's absolute path into the path field of
 * the dialog reached through the browse listener, then closes through the base confirm.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.setup.controls.FileBrowser;

import java.io.File;

class PathFileBrowser extends FileBrowser {

	final PathBrowseClickListener browseListener;
	
	PathFileBrowser(PathBrowseClickListener browseListener, Activity activity, int width, int height) {
		super(activity, width, height);
		this.browseListener = browseListener;
	}

	@Override
	public void onConfirm() {
		File file = getSelectedFile();
		browseListener.dialog.pathInput.setText(file.getAbsolutePath());
		super.onConfirm();
	}
}
