/*
 * Debounced click handler that passes the command selected in the setup dialog's panel to the
 * dialog's deleteCommand.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class DeleteCommandListener extends DebouncedClickListener
{
    final CommandSetupDialog dialog;

    DeleteCommandListener(final CommandSetupDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onSingleClick(final View view) {
        // The selection is read at click time, so the item deleted is whatever is selected when
        // the click fires.
        final Command command = (Command)this.dialog.panel.getSelectedItem();
        this.dialog.deleteCommand(command);
    }
}
