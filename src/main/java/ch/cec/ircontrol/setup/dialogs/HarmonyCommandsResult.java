/*
 * Runs on the UI thread after HarmonyCommandsTask finishes. It replaces the list with the fetched
 * commands, links each command to the remote and adds it there, then re-enables the load button
 * and hides the progress indicator. The remote's earlier commands are not cleared here, and the
 * remote is not saved.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.HarmonyCommand;

import java.util.Arrays;

class HarmonyCommandsResult implements Runnable {
  final HarmonyCommandsTask parent;
  final HarmonyCommand[] commands;

  HarmonyCommandsResult(HarmonyCommandsTask parent, final HarmonyCommand[] commands) {
    this.parent = parent;
    this.commands = commands;
    }

    @Override
    public void run() {
      this.parent.dialog.adapter.clear();
      this.parent.dialog.adapter.addAll(Arrays.asList(this.commands));
      for (HarmonyCommand command : this.commands) {
        command.setRemote(CommandSetup.remoteOf(this.parent.dialog.setup));
        CommandSetup.remoteOf(this.parent.dialog.setup).addCommand(command);
      }
      this.parent.dialog.loadButton.setEnabled(true);
      this.parent.dialog.getProgress().setVisibility(View.INVISIBLE);
      }
}
