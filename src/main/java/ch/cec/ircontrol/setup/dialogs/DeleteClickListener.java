/*
 * Opens the delete confirmation for the action in the selected row of the actions panel.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class DeleteClickListener extends DebouncedClickListener {
    private final MacroDialog macroDialog;

    DeleteClickListener(MacroDialog macroDialog) {
        super();
        this.macroDialog = macroDialog;
    }

    @Override
    public void onSingleClick(View view) {

        // A row must be selected here; ActionsPanel enables the Delete button only while one is,
        // otherwise item would be null.
        ActionEditor item = (ActionEditor) macroDialog.actionsSection.getSelectedItem();
        macroDialog.showDeleteDialog(item.getAction());
    }
}
