package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class CommandSetupDialog$10 extends DebouncedClickListener {
  final CommandSetupDialog dialog;

  CommandSetupDialog$10(CommandSetupDialog dialog) {
    super();
    this.dialog = dialog;
    }

    @Override
    public void onSingleClick(View v) {
    // Opens a file browser of 500 by 110 starting in the downloads folder.
    FileBrowser fileBrowser = new CommandSetupDialog$10$1(this, this.dialog.getActivity(), 500, 110);
    fileBrowser.prepare();
    fileBrowser.setTitle("Select lirc file");
    fileBrowser.showDownloads();
  }
}
