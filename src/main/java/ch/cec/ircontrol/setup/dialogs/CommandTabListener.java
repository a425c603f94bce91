/*
 * Click handler that makes the tab toggles behave like radio buttons. A click that checks a toggle
 * selects its tab in the dialog, and a click that would uncheck the active toggle is undone.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;
import android.widget.ToggleButton;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class CommandTabListener extends DebouncedClickListener {
  final CommandSetupDialog dialog;

  CommandTabListener(CommandSetupDialog dialog) {
    super();
    this.dialog = dialog;
  }

    @Override
    public void onSingleClick(View v) {
    // The listener must only be attached to ToggleButtons, because any other view throws
    // ClassCastException here.
    ToggleButton tb = (ToggleButton) v;
    if (tb.isChecked()) {
      dialog.selectTab(tb);
    } else {

      // keep the toggle selected when it is clicked again
      tb.setChecked(true);
    }

  }
}
