/*
 * Closes the command search dialog and opens a search result dialog for the slot selected in the
 * panel of the opening search listener.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.dialogs.CommandSetup.Slot;

/**
 * The Listener, which opens the Search Dialog
 */
class SearchButtonListener extends DebouncedClickListener {
	final OpenSearchListener listener;
	final CommandSelectDialog dialog;
	SearchButtonListener(OpenSearchListener listener, CommandSelectDialog dialog) {
		this.listener=listener;
		this.dialog=dialog;
	}
	@Override 
	public void onSingleClick(View v) {
		// The search dialog is closed before the result dialog is created, so the two are not
		// shown at the same time.
		dialog.close();
		Slot slot = (Slot)listener.panel.getSelectedItem();
		new SearchResultDialog(this, listener.page.activity, slot);
	}
}
