/*
 * Reports the picture category edit dialog's form as valid only when both its name field and its
 * path field hold at least one character.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.Validatable;

class CategoryValidator implements Validatable {
	
	final PictureCategoryEditDialog dialog;
	
	CategoryValidator(PictureCategoryEditDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public boolean isInputValid() {
		return dialog.nameInput.getText().length() > 0 && dialog.pathInput.getText().length() > 0;
	}
}
