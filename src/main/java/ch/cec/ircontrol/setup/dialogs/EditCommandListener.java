package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetupPage.openCommandDialog;

import android.view.View;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class EditCommandListener extends DebouncedClickListener{
	final CommandSetupPage page;
	EditCommandListener(CommandSetupPage page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		// The selected panel item is cast to Command, so the panel must list Command items.
		Command command = (Command)page.panel.getSelectedItem();
		openCommandDialog(page, command, false);
	}
}
