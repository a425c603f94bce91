package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class CommandSetupDialog$6 extends DebouncedClickListener
{
    final CommandSetupDialog this$0;

    CommandSetupDialog$6(final CommandSetupDialog this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onSingleClick(final View view) {
        // A ClassCastException is thrown if the panel's selected item is not a Command; with
        // nothing selected, the null is passed on.
        final Command command = (Command)this.this$0.panel.getSelectedItem();
        CommandSetupDialog.access$3600(this.this$0, command);
    }
}
