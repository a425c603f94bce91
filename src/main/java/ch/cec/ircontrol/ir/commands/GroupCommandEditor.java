/*
 * Android form that edits a GroupCommand's letter and number: bind creates the two text fields,
 * populate fills them from the command, isInputValid checks them and onConfirm writes them back.
 * bind must run before populate, isInputValid, onConfirm or saveTo, because each of these
 * dereferences the fields that bind assigns.
 */
package ch.cec.ircontrol.ir.commands;

import android.widget.EditText;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SetupMode;

public class GroupCommandEditor implements EditableItem {

    /**
     * Assigned only in bind(FormBuilder) and null until then.
     */
    private EditText letterField;
    private EditText numberField;
    private GroupCommand command;

    public GroupCommandEditor(GroupCommand command) {
        this.command = command;
    }

    @Override
    public void onConfirm() {
        // Copies the raw field text without checking it; isInputValid is where the letter and number
        // ranges are checked.
        command.setCodeLetter(letterField.getText().toString());
        command.setCodeNumber(numberField.getText().toString());
    }

    @Override
    public SetupMode getEditState() {
        // No setup-mode state is kept: the getter returns null and the setter ignores its
        // argument.
        return null;
    }

    @Override
    public void setEditState(SetupMode state) {

    }

    /**
     * Performs the same copy as onConfirm, but into whichever GroupCommand is passed rather than
     * only the one being edited.
     */
    public void saveTo(GroupCommand command) {
        command.setCodeLetter(letterField.getText().toString());
        command.setCodeNumber(numberField.getText().toString());
    }

    @Override
    public void bind(FormBuilder formBuilder) {
        formBuilder.addLabel("Code A-P");
        // isInputValid accepts only a single uppercase letter from A to P, so lowercase input
        // fails validation.
        letterField = formBuilder.addEditText(FormBuilder.FieldType.uppercase);
        formBuilder.newRow();
        formBuilder.setFieldBackground(letterField, true);
        formBuilder.addLabel("Code 1-16");
        numberField = formBuilder.addEditText(FormBuilder.FieldType.number);
        formBuilder.newRow();
        formBuilder.setFieldBackground(numberField, true);
    }

    @Override
    public void populate() {
        letterField.setText(command.getCodeLetter());
        numberField.setText(command.getCodeNumber());
    }

    @Override
    public boolean isInputValid() {
        // The whole text must be exactly one letter from A to P, so "AB" or "a" fail.
        if (!letterField.getText().toString().matches("[A-P]")) {
            return false;
        }
        if (numberField.getText().length() == 0) {
            return false;
        }
        // Text that parseInt cannot read throws NumberFormatException here instead of returning
        // false. The accepted range is 0 to 16 inclusive.
        if (Integer.parseInt(numberField.getText().toString()) < 0) {
            return false;
        }
        if (Integer.parseInt(numberField.getText().toString()) > 16) {
            return false;
        }
        return true;
    }

    @Override
    public Object getModel() {
        return command;
    }
}
