/*
 * Copies the Control page form's validity to the setup dialog's OK button on every change.
 */
package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class OkEnabledListener implements FormBuilder.OnChangeListener {
	final ControlSetupDialog dialog;
	OkEnabledListener(ControlSetupDialog dialog) {
		this.dialog=dialog;
	}
	@Override
	public void onChange(Validatable input, boolean valid) {
		dialog.getOkButton().setEnabled(valid);
	}

}
