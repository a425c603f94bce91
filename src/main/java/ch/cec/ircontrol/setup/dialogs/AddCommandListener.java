package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetupPage.openCommandDialog;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class AddCommandListener extends DebouncedClickListener{
	final CommandSetupPage page;
	AddCommandListener(CommandSetupPage page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		// A null command opens the dialog for a new command.
		openCommandDialog(page, null, false);
	}
}
