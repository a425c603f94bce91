/*
 * Android form for a SelectorCommand's selector number: bind creates and fills the field, populate
 * refreshes it, isInputValid range-checks it and onConfirm writes it back. The field exists only
 * after bind(FormBuilder) has run.
 */
package ch.cec.ircontrol.ir.commands;

import android.widget.EditText;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SetupMode;

public class SelectorCommandEditor implements EditableItem {

    private EditText selectorField;
    private SelectorCommand command;

    public SelectorCommandEditor(SelectorCommand command) {
        this.command = command;
    }

    @Override
    public void onConfirm() {
        command.setSelector(selectorField.getText().toString());
    }

    @Override
    public SetupMode getEditState() {
        // Keeps no setup-mode state: this returns null and the setter ignores its argument.
        return null;
    }

    @Override
    public void setEditState(SetupMode state) {

    }

    /**
     * Although it shares the name bind, this overload copies the field into the given command as
     * onConfirm does. It needs the field created by bind(FormBuilder).
     */
    public void bind(SelectorCommand command) {
        command.setSelector(selectorField.getText().toString());
    }

    @Override
    public void bind(FormBuilder formBuilder) {
        formBuilder.addLabel("Selector");
        selectorField = formBuilder.addEditText(FormBuilder.FieldType.number);
        formBuilder.newRow();
        formBuilder.setFieldBackground(selectorField, true);
        // Fills the field immediately, so a later populate repeats the same step.
        selectorField.setText(command.getSelector());
    }

    @Override
    public void populate() {
        selectorField.setText(command.getSelector());
    }

    @Override
    public boolean isInputValid() {
        // Empty text fails before any parsing happens.
        if (selectorField.getText().length() == 0) {
            return false;
        }
        try {
            if (Integer.parseInt(selectorField.getText().toString()) < 0) {
                return false;
            }
            // Upper limit 0xFFFFFF still fits in the 24 bits; zero is allowed and is sent as all ones.
            // Numbers that overflow an int make parseInt throw and are rejected.
            if (Integer.parseInt(selectorField.getText().toString()) > 0x00FFFFFF) {
                return false;
            }
        } catch (NumberFormatException e) {
            return false;
        }
        return true;
    }

    @Override
    public Object getModel() {
        return command;
    }
}
