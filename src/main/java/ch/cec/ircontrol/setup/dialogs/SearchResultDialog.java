/*
 * Action editor that, on accept, refreshes the search listener's list and saves the remote.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;

class SearchResultDialog extends ActionEditor {
  final SearchButtonListener parent;

  SearchResultDialog(SearchButtonListener parent, final Activity activity, final CommandSetup.Slot slot) {
    super(activity, slot);
    this.parent = parent;
    }

    @Override
    public void onAccept() {
    super.onAccept();
    // Both steps run only after super.onAccept returns.
    this.parent.listener.adapter.notifyDataSetChanged();
    CommandSetup.remoteOf(this.parent.listener.page.setup).save();
    }
}
