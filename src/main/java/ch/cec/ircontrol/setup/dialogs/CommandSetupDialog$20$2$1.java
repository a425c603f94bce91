package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

class CommandSetupDialog$20$2$1 extends ActionEditor {
  final CommandSetupDialog$20$2 parent;

  CommandSetupDialog$20$2$1(CommandSetupDialog$20$2 parent, final Activity activity, final CommandSetup.Slot slot) {
    super(activity, slot);
    this.parent = parent;
    }

    /**
     * Refreshes the slot list and saves the remote once the editor is accepted.
     */
    @Override
    public void onAccept() {
    super.onAccept();
    this.parent.parent.adapter.notifyDataSetChanged();
    CommandSetup.remoteOf(this.parent.parent.dialog.setup).save();
    }
}
