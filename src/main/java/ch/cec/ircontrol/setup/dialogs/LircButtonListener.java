/*
 * Click handler that opens a LircFileBrowser of width 500 and height 110, titled for choosing a
 * lirc file and showing the downloads folder.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.setup.controls.FileBrowser;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class LircButtonListener extends DebouncedClickListener {
  final CommandSetupDialog dialog;

  LircButtonListener(CommandSetupDialog dialog) {
    super();
    this.dialog = dialog;
    }

    @Override
    public void onSingleClick(View v) {
    FileBrowser fileBrowser = new LircFileBrowser(this, this.dialog.getActivity(), 500, 110);
    fileBrowser.showDialog();
    fileBrowser.setTitle("Select lirc file");
    fileBrowser.showDownloads();
  }
}
