/*
 * Opens the add-action dialog through MacroDialog.addAction when the actions panel's Add button is
 * clicked.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class AddClickListener extends DebouncedClickListener {
    private final MacroDialog macroDialog;

    AddClickListener(MacroDialog macroDialog) {
        super();
        this.macroDialog = macroDialog;
    }

    @Override
    public void onSingleClick(View view) {

        macroDialog.addAction();
    }
}
