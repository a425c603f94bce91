/*
 * Selection panel that enables its edit and delete buttons only while an item is selected, and
 * disables them when the selection becomes null.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.setup.SelectionPanel;

class SlotSelectionPanel extends SelectionPanel {
  final CommandSetupDialog dialog;

  SlotSelectionPanel(CommandSetupDialog dialog, final String s) {
    super(s);
    this.dialog = dialog;
    }

    @Override
    public void onItemSelected(Object item) {
    getEditButton().setEnabled(item != null);
    getDeleteButton().setEnabled(item != null);
  }
}
