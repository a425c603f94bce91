/*
 * Forwards validity changes from the add-action form to the OK button of the AddActionDialog that
 * owns the form, so OK is enabled only while the action editor reports valid input.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class ActionStateListener implements FormBuilder.OnChangeListener {

    final ActionTypePickListener pickListener;

    ActionStateListener(ActionTypePickListener pickListener) {

        this.pickListener = pickListener;
    }

    @Override
    public void onChange(Validatable sender, boolean isValid) {

        pickListener.addDialog.getOkButton().setEnabled(isValid);
    }
}
