/*
 * Yes/no confirmation for deleting one command. The content shows the command id centred in the
 * dialog. A yes removes the entry from the list and from the remote, and saves the remote before
 * the base class handles the answer.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

class DeleteCommandDialog extends YesNoDialog {
  final CommandSetupDialog dialog;
  final Command command;

  DeleteCommandDialog(CommandSetupDialog dialog, final Activity owner, final int x, final int y, final int width, final int height, final Command command) {
    super(owner, x, y, width, height);
    this.dialog = dialog;
    this.command = command;
    }

    @Override
    public void fillContent(RelativeLayout contentLayout, Object tag) {
    super.fillContent(contentLayout, tag);
    TextView message = new TextView(contentLayout.getContext());
    // For a command with id "power", the text reads "Delete Command power?".
    message.setText("Delete Command " + command.getCommandId() + "?");
    message.setTextColor(-16777216);
    message.setTextSize(0, DisplayScaler.toScaledFloat(16));
    RelativeLayout.LayoutParams msgLayout = new RelativeLayout.LayoutParams(-1, -2);
    // The margins are 13 on the left and right and 35 at the top, all scaled; the MATCH_PARENT
    // width lets the centred text span the dialog.
    msgLayout.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(35), DisplayScaler.scaleValue(13), 0);
    message.setLayoutParams(msgLayout);
    message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
    contentLayout.addView(message);
    }

    @Override
    public void onYes() {
    // The list entry removed is the panel's current selection, while the remote entry removed is
    // the command given to the constructor.
    dialog.adapter.remove((Command) dialog.panel.getSelectedItem());

    CommandSetup.remoteOf(dialog.setup).removeCommand(command);
    CommandSetup.remoteOf(dialog.setup).save();
    // The base handler runs only after the remote has been saved.
    super.onYes();
  }
}
