package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.setup.dialogs.ListPanel;

/**
 * When the panel lays out, the control's actions are rebuilt from the adapter so they follow the
 * order shown in the list.
 */
class ActionListPanel extends ListPanel {
	final ControlSetupDialog dialog;
	ActionListPanel(ControlSetupDialog dialog,String title) {
		super(title);
		this.dialog=dialog;
	}
	@Override
	public void applyMargins() {
		super.applyMargins();
		dialog.control.clearActions();
		for (int i=0;i<dialog.page.actionAdapter.getCount();i++) {
			ActionEditor editor = dialog.page.actionAdapter.getItem(i);
			dialog.control.addAction(editor.getAction());
		}
	}
	@Override
	public void onItemSelected(Object item) {
		super.onItemSelected(item);
		getEditButton().setEnabled(item!=null);
		getDeleteButton().setEnabled(item!=null);
	}
}
