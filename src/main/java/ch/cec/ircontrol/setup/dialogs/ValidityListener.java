/*
 * Form change listener that mirrors the form's validity onto the picture category edit dialog's OK
 * button, enabling it when valid and disabling it otherwise.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class ValidityListener implements FormBuilder.OnChangeListener {
	@Override
	public void onChange(Validatable validatable, boolean valid) {
		dialog.getOkButton().setEnabled(valid);
	}

	final PictureCategoryEditDialog dialog;
	
	ValidityListener(PictureCategoryEditDialog dialog) {
		this.dialog = dialog;
	}
}
