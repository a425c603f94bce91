/*
 * Opens the event-handler dialog with null, which EditEventHandlerDialog treats as creating a new
 * handler rather than editing an existing one.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class AddEventHandlerClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	AddEventHandlerClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		dialog.showEventHandlerDialog(null);
	}

}
