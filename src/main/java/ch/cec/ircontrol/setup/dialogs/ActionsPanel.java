/*
 * List panel for a macro's actions. It keeps the macro editor's action list in step with the
 * adapter and enables Edit and Delete only while a row is selected.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.action.ActionEditor;

class ActionsPanel extends ListPanel {
    private final MacroDialog macroDialog;

    ActionsPanel(MacroDialog macroDialog, String header) {

        super(header);
        this.macroDialog = macroDialog;

    }
    @Override
    public void refreshActions() {
        super.refreshActions();

        // Clearing first and then re-adding in adapter order leaves the macro editor holding
        // exactly the adapter's actions, without duplicates.
        macroDialog.macroEditor.clear();

        for(int i = 0; i < macroDialog.actionAdapter.getCount(); i++) {
            ActionEditor item = macroDialog.actionAdapter.getItem(i);
            macroDialog.macroEditor.addMacro(item.getAction());
        }
    }

    @Override
    public void onSelectionChanged(Object selectedItem) {
        super.onSelectionChanged(selectedItem);

        getDeleteButton().setEnabled(selectedItem != null);
        getEditButton().setEnabled(selectedItem != null);
    }
}
