package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class CommandSetupDialog$7 extends DebouncedClickListener
{
    final CommandSetupDialog this$0;

    CommandSetupDialog$7(final CommandSetupDialog this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public void onSingleClick(final View view) {
        // The selected command is copied before the id is cleared, so the original entry keeps its
        // id.
        final Command copy = ((Command)this.this$0.panel.getSelectedItem()).copy();
        // An empty id makes the copy a new command rather than a replacement for the one it came
        // from.
        copy.setCommandId("");
        CommandSetupDialog.access$3800(this.this$0, copy, true);
    }
}
