/*
 * Command picker for the directory tab. On confirm, the chosen command becomes an action and is
 * assigned to the selected slot, which writes it into the remote's directory. The slot list is
 * then redrawn and the remote saved.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.action.Action;

class DeviceSearchDialog extends CommandSelectDialog {
  final OpenSearchListener parent;

  DeviceSearchDialog(OpenSearchListener parent, final Activity owner, final int x, final int y) {
    super(owner, x, y);
    this.parent = parent;
    }

    @Override
    public void onConfirm() {
      super.onConfirm();
      Action selCmd = getSelectedCommand().createModel();
      ((CommandSetup.Slot)this.parent.panel.getSelectedItem()).setCommand(selCmd);
      this.parent.adapter.notifyDataSetChanged();
      CommandSetup.remoteOf(this.parent.page.setup).save();
      }
}
