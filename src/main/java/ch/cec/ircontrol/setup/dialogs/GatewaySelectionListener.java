/*
 * Hands the gateway chosen in the combo box to the current editor through setCallback. A missing
 * editor or a null selection leaves the editor unchanged.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.gateway.Gateway;

class GatewaySelectionListener implements ComboBox.SelectionListener{
	final CommandSetupDialog page;
	GatewaySelectionListener(CommandSetupDialog page) {
		this.page = page;
	}
	 @Override public void onSelectionChanged(Object selectedItem, int position) {
		 Gateway filter = (Gateway)selectedItem;
		    if((CommandSetup.getEditor(page.setup)!=null)&&(filter!=null)) {
		    	CommandSetup.getEditor(page.setup).setCallback(filter);
		    }
		  }
	}
