/*
 * Background task that adds a batch of commands to both the dialog's list adapter and the edited
 * remote, then redraws the list.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.util.TaskBase;

class AddCommandsTask extends TaskBase {
  final CommandSetupDialog dialog;
  final Command[] commands;

  AddCommandsTask(CommandSetupDialog dialog, final Command[] commands) {
    super();
    this.dialog = dialog;
    this.commands = commands;
    }

    @Override
    public void execute() {
    dialog.adapter.addAll(commands);
    for (Command c : commands) {
      CommandSetup.remoteOf(dialog.setup).addCommand(c);
    }

    // The redraw comes last, after both the adapter and the remote hold the new commands.
    dialog.adapter.notifyDataSetChanged();
  }
}
