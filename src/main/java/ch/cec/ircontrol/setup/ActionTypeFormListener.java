/*
 * Passes each validity change of the add-action editor form to the add dialog's OK button, so OK
 * is enabled only while the form reports valid input.
 */
package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class ActionTypeFormListener implements FormBuilder.OnChangeListener {
	final ActionTypeListener listener;
	ActionTypeFormListener(ActionTypeListener listener) {
		this.listener=listener;
	}
	@Override
	public void onChange(Validatable input, boolean valid) {
		listener.addDialog.getOkButton().setEnabled(valid);
	}

}
