/*
 * Click handler for the path browse button of the picture category edit dialog. It opens a
 * directory browser rooted at external storage with selection enabled, and that browser's confirm
 * writes the chosen path back into the dialog's path field through PathFileBrowser.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.os.Environment;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.controls.FileBrowser;

class PathBrowseClickListener extends DebouncedClickListener {

	final PictureCategoryEditDialog dialog;
	
	PathBrowseClickListener(PictureCategoryEditDialog dialog) {
		super();
		this.dialog = dialog;
	}

	@Override
	public void onSingleClick(View view) {
		RelativeLayout titleLayout = (RelativeLayout)view.getRootView().findViewById(R.id.titlelayout);
		FileBrowser dialog = new PathFileBrowser(this, this.dialog.getActivity(),
												500, 110);
		// The browser is shown first, then titled, switched to selection mode and filled with the
		// external storage listing.
		dialog.showAsDialog(Environment.getExternalStorageDirectory());
		dialog.setTitle("Select Directory");
		dialog.enableSelection();
		dialog.listDirectory(Environment.getExternalStorageDirectory());
	}
}
