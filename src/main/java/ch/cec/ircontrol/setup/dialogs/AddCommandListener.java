/*
 * Handles the add-command click by asking the page to open its command dialog with a null command
 * and the false flag.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class AddCommandListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	AddCommandListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		page.openCommandDialog(null, false);
	}
}
