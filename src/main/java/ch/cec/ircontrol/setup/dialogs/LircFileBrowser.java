/*
 * Imports the lirc file chosen in the browser. Each named command of every parsed entry becomes a
 * new command of the edited remote, filled with its pulse durations when the command is
 * signal-based, and is added to both the remote and the list. Any exception is logged and ends the
 * import at that point, and commands added before it stay. The browser is confirmed in every case.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.SignalBase;
import ch.cec.ircontrol.lirc.LircEntry;
import ch.cec.ircontrol.lirc.LircParser;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.controls.FileBrowser;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

class LircFileBrowser extends FileBrowser {
  final LircButtonListener parent;

  LircFileBrowser(LircButtonListener parent, final Activity activity, final int width, final int height) {
    super(activity, width, height);
    this.parent = parent;
    }

    @Override
    public void onConfirm() {
      try {
        File file = getSelectedFile();
        // InputStreamReader without a charset decodes the file with the platform default charset.
        InputStreamReader inputReader = new InputStreamReader(new FileInputStream(file));
        for (LircEntry lircEntry : new LircParser(inputReader).parse()) {
          for (String commandName : lircEntry.getNames()) {
            ArrayList<Long> pulses = lircEntry.getPulses(commandName);

            // createCommand lets the remote choose its own command type; only SignalBase instances
            // receive the pulses, and others keep just the name.
            Command command = CommandSetup.remoteOf(parent.dialog.setup).createCommand();
            command.setCommandId(commandName);
            if (command instanceof SignalBase) {
              ((SignalBase)command).setFromDurations(pulses);
            }
            CommandSetup.remoteOf(parent.dialog.setup).addCommand(command);
            parent.dialog.adapter.add(command);
          }
        }
      } catch (Exception t) {
        Log.logErrorWithCause("Error while importing lirc file", LogCategory.FILESYSTEM, t);
      }

      // Runs after both a successful import and a logged failure.
      super.onConfirm();
    }
}
