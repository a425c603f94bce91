/*
 * Opens the page's command dialog for the command selected in the page's panel, with the same
 * false flag that the add listener uses.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class EditCommandListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	EditCommandListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		Command command = (Command)page.panel.getSelectedItem();
		page.openCommandDialog(command, false);
	}
}
