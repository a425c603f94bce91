/*
 * Runs on the UI thread after SonyCommandsTask finishes. It replaces the list with the key
 * commands and adds each one to the remote, keeping the remote's existing commands, then saves the
 * remote. It then re-enables the load button and hides the progress indicator.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.command.SonyCommand;

import java.util.Arrays;

class SonyCommandsResult implements Runnable {
  final SonyCommandsTask parent;
  final SonyCommand[] commands;

  SonyCommandsResult(SonyCommandsTask parent, final SonyCommand[] commands) {
    this.parent = parent;
    this.commands = commands;
    }

    @Override
    public void run() {
      this.parent.dialog.adapter.clear();
      this.parent.dialog.adapter.addAll(Arrays.asList(this.commands));
      for (SonyCommand command : this.commands) {
        CommandSetup.remoteOf(this.parent.dialog.setup).addCommand(command);
      }

      this.parent.dialog.loadButton.setEnabled(true);
      CommandSetup.remoteOf(this.parent.dialog.setup).save();
      this.parent.dialog.getProgress().setVisibility(View.INVISIBLE);
      }
}
