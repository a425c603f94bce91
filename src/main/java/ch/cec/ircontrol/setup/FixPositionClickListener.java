/*
 * Writes the fix-position box's checked state straight to the control at the moment of each click,
 * not on OK.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

class FixPositionClickListener implements View.OnClickListener {
	final ControlSetupDialog dialog;
	FixPositionClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onClick(View v) {
		dialog.control.setFixPos(dialog.page.fixPositionCheck.isChecked());		
	}

}
