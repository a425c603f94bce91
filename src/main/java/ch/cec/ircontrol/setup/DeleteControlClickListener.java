/*
 * Deletes the whole control. The page's onDelete runs first, then the dialog closes, which also
 * releases the page.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class DeleteControlClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	DeleteControlClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		dialog.page.onDelete(dialog.control);
		dialog.close();
	}

}
