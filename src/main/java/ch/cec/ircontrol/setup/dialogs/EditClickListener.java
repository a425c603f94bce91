/*
 * Opens the edit dialog for the selected row after putting that row's editor into edit mode.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.SetupMode;

class EditClickListener extends DebouncedClickListener {
    private final MacroDialog macroDialog;

    EditClickListener(MacroDialog macroDialog) {
        super();
        this.macroDialog = macroDialog;
    }

    @Override
    public void onSingleClick(View view) {

        ActionEditor item = (ActionEditor) macroDialog.actionsSection.getSelectedItem();
        // The state is set before editAction, so EditActionDialog binds and populates an editor
        // that is already in edit mode.
        item.setEditState(SetupMode.edit);
        macroDialog.editAction(item);
    }
}
