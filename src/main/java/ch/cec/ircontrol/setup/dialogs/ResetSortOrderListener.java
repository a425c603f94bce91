/*
 * Opens the sort-order reset confirmation at 550 by 240 scaled pixels with a 400 by 250 scaled
 * maximum, and passes this listener so the dialog can reach the page.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

/**
 * The Listener, which opens the Dialog, confirming
 * the Order-reset
 *
 */
class ResetSortOrderListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	ResetSortOrderListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		ResetSortOrderDialog dialog = new ResetSortOrderDialog(
				this, page.activity, 
				scaleValue(550), scaleValue(240), 
				scaleValue(400), scaleValue(250));
		dialog.showDialog();
	}
}
