/*
 * Opens the event-handler dialog on the selected handler. Because it is non-null, the handler is
 * edited in place rather than added as new.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.event.EventHandler;

class EditEventHandlerClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	EditEventHandlerClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		dialog.showEventHandlerDialog((EventHandler)dialog.eventPanel.getSelectedItem());
		
	}

}
