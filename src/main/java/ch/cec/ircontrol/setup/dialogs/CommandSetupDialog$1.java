package ch.cec.ircontrol.setup.dialogs;

import android.view.View;
import android.widget.ToggleButton;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class CommandSetupDialog$1 extends DebouncedClickListener {
  final CommandSetupDialog dialog;

  CommandSetupDialog$1(CommandSetupDialog dialog) {
    super();
    this.dialog = dialog;
  }

    /**
     * Acts like a radio button: an unchecked click is undone so one toggle always stays selected.
     */
    @Override
    public void onSingleClick(View v) {
    ToggleButton tb = (ToggleButton) v;
    if (tb.isChecked()) {
      CommandSetupDialog.setFirstToggle(dialog, tb);
    } else {

      // keep the toggle selected when it is clicked again
      tb.setChecked(true);
    }

  }
}
