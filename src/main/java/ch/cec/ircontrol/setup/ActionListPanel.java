package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.setup.dialogs.ListPanel;

/**
 * When the rows were reordered, the control's actions are rebuilt from the adapter so they follow
 * the order shown in the list.
 */
class ActionListPanel extends ListPanel {
	final ControlSetupDialog dialog;
	ActionListPanel(ControlSetupDialog dialog,String title) {
		super(title);
		this.dialog=dialog;
	}
	@Override
	public void refreshActions() {
		super.refreshActions();
		dialog.control.clearActions();
		for (int i=0;i<dialog.page.actionAdapter.getCount();i++) {
			ActionEditor editor = dialog.page.actionAdapter.getItem(i);
			dialog.control.addAction(editor.getAction());
		}
	}
	@Override
	public void onSelectionChanged(Object item) {
		super.onSelectionChanged(item);
		getEditButton().setEnabled(item!=null);
		getDeleteButton().setEnabled(item!=null);
	}
}
