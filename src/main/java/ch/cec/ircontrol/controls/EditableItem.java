package ch.cec.ircontrol.controls;

import ch.cec.ircontrol.setup.SetupMode;

/**
 * The editor of one model object (gateway, device, macro, action, control...). It adds its fields
 * to a form in bind, fills them from the model in populate, writes them back in onConfirm and
 * tells in isInputValid whether its input is valid.
 */
public interface EditableItem extends Validatable {

    /**
     * Must run before populate and onConfirm, which use the fields it adds.
     */
    void bind(FormBuilder formBuilder);

    /**
     * Fills the fields bound before with the values of the model.
     */
    void populate();

    /**
     * Writes the values of the fields to the model.
     */
    void onConfirm();

    Object getModel();

    SetupMode getEditState();

    void setEditState(SetupMode editState);
}
