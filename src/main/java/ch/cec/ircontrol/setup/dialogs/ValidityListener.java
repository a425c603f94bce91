package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

/**
 * Keeps the OK button's enabled state matching the form's validity.
 */
class ValidityListener implements FormBuilder.OnChangeListener {
	@Override
	public void onValidityChanged(Validatable validatable, boolean valid) {
		dialog.getOkButton().setEnabled(valid);
	}

	final PictureCategoryDialog dialog;
	
	ValidityListener(PictureCategoryDialog dialog) {
		this.dialog = dialog;
	}
}
