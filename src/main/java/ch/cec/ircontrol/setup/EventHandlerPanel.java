/*
 * Keeps the edit and delete buttons enabled only while an item is selected, so their listeners can
 * rely on a selection.
 */
package ch.cec.ircontrol.setup;

class EventHandlerPanel extends SelectionPanel {
	final ControlSetupDialog dialog;
	EventHandlerPanel(ControlSetupDialog dialog,String title) {
		super(title);
		this.dialog=dialog;
	}
	@Override
	public void onItemSelected(Object item) {
		super.onItemSelected(item);
		getEditButton().setEnabled(item!=null);
		getDeleteButton().setEnabled(item!=null);
	}

}
