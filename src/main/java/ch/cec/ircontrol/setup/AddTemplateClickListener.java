/*
 * Registers a copy of the control being edited in the ControlRegistry as a reusable template, then
 * confirms this to the user in a message dialog on the current activity.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.controls.ControlRegistry;
import ch.cec.ircontrol.widget.DisplayScaler;

class AddTemplateClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	AddTemplateClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		ControlRegistry.getInstance().addControlCopy(dialog.control);		
		Activity curActivity = IRControlApplication.getCurrentActivity();
		// A message box 350 by 200 placed at 500,270 (scaled), shown on whichever activity is
		// current rather than on the setup dialog's own activity.
		MessageDialog messageDialog = 
		new MessageDialog(curActivity,
			  			 "Control Template created",
			  			 DisplayScaler.scaleValue(500),
			  			 DisplayScaler.scaleValue(270),
			  			 DisplayScaler.scaleValue(350),
			  			 DisplayScaler.scaleValue(200));
		messageDialog.showDialog();
	}

}
