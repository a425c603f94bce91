/*
 * Runs on the UI thread after OpenHabItemsTask finishes. It replaces both the list and the
 * remote's commands with the built item commands and saves the remote. It then re-enables the load
 * button and hides the progress indicator.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.openhab.ItemCommand;

import java.util.Arrays;

class OpenHabItemsResult implements Runnable {
  final OpenHabItemsTask parent;
  final ItemCommand[] commands;

  OpenHabItemsResult(OpenHabItemsTask parent, final ItemCommand[] commands) {
    this.parent = parent;
    this.commands = commands;
    }

    @Override
    public void run() {
      this.parent.dialog.adapter.clear();
      this.parent.dialog.adapter.addAll(Arrays.asList(this.commands));
      // Clearing the remote first makes a reload replace the earlier items instead of adding them
      // again.
      CommandSetup.remoteOf(this.parent.dialog.setup).clearCommands();
      for (ItemCommand command : this.commands) {
        CommandSetup.remoteOf(this.parent.dialog.setup).addCommand(command);
      }

      this.parent.dialog.loadButton.setEnabled(true);
      CommandSetup.remoteOf(this.parent.dialog.setup).save();
      this.parent.dialog.getProgress().setVisibility(View.INVISIBLE);
      }
}
