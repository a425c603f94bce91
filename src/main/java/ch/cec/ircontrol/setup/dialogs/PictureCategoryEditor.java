/*
 * Holds one picture category reference and opens the edit dialog for it, passing itself to the
 * dialog; the title is set after showDialog, and onClose does nothing.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageFileRef;
import ch.cec.ircontrol.widget.DisplayScaler;

public class PictureCategoryEditor {

	PageFileRef store;
	
	public PictureCategoryEditor(PageFileRef store) {
		this.store = store;
	}
	
	public void showEditDialog(Activity activity) {
		DialogView dialog = new PictureCategoryEditDialog(this, activity, DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(120),
				DisplayScaler.scaleValue(600), DisplayScaler.scaleValue(400));
		dialog.showDialog();
		dialog.setTitle("Edit Picture Category");
	}
	
	public void onClose() {
		
	}
}
