/*
 * Enables the OK button only when the form reports valid and the setup's selection panel has a
 * selected item. An invalid form or an empty selection disables it.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getSelectionPanel;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class ValidationListener implements FormBuilder.OnChangeListener{
	final CommandSetupDialog page;
	ValidationListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override public void onChange(Validatable source, boolean isValid) {
		page.getOkButton().setEnabled(isValid&&(getSelectionPanel(page.setup).getSelectedItem()!=null));
		
	}
}
