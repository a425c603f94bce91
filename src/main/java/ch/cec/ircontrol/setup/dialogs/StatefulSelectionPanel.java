/*
 * Selection panel that enables the edit and delete buttons, and the page's copy icon, only when an
 * item is selected and the edited device supports commands.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;

import ch.cec.ircontrol.setup.SelectionPanel;

class StatefulSelectionPanel extends SelectionPanel{
	final CommandSetupDialog page;
	StatefulSelectionPanel(CommandSetupDialog page, String title) {
		super(title);
		this.page=page;
	}
	@Override public void onItemSelected(Object item) {
		super.onItemSelected(item);
        getEditButton().setEnabled((item!=null)&&
        		getEditedDevice(page.setup).supportsCommands());
        
        getDeleteButton().setEnabled(((item!=null)&&
        		getEditedDevice(page.setup).supportsCommands()));
        // The page's copy icon can be null, and then it is skipped; otherwise it follows the same
        // rule as the buttons.
        if(page.copyIcon!=null)
        page.copyIcon.setEnabled((item!=null)&&
        		getEditedDevice(page.setup).supportsCommands());
	}
}
