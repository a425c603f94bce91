/*
 * Debounced click handler that duplicates the command selected in the setup dialog's panel and
 * opens the copy in the command editor.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class CopyCommandListener extends DebouncedClickListener
{
    final CommandSetupDialog dialog;

    CopyCommandListener(final CommandSetupDialog dialog) {
        this.dialog = dialog;
    }
    
    @Override
    public void onSingleClick(final View view) {
        // Requires a selected item, since the cast result is dereferenced at once.
        final Command copy = ((Command)this.dialog.panel.getSelectedItem()).copy();
        // The id is cleared so the copy does not carry the original's id.
        copy.setCommandId("");
        this.dialog.openCommandDialog(copy, true);
    }
}
