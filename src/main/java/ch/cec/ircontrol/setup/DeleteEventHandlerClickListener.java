/*
 * Passes the selected event handler to the delete prompt. EventHandlerPanel enables this button
 * only while an item is selected.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.event.EventHandler;

class DeleteEventHandlerClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	DeleteEventHandlerClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		EventHandler item = (EventHandler)dialog.eventPanel.getSelectedItem();
		dialog.showDeleteEventHandlerDialog(item);
	}

}
