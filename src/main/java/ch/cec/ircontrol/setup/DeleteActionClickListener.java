/*
 * Asks to delete the action of the selected row. ActionListPanel enables the delete button only
 * while a row is selected, so the item here is an ActionEditor.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.DebouncedClickListener;

class DeleteActionClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	DeleteActionClickListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onSingleClick(View v) {
		ActionEditor item = (ActionEditor)dialog.page.actionPanel.getSelectedItem();
		dialog.showDeleteActionDialog(item.getAction());
	}
}
