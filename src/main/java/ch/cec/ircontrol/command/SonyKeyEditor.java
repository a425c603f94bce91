/*
 * Form editor for a Sony command's key: it adds a key field to the base command form, fills it
 * from the command, rejects an empty key and writes the text back on confirm.
 */
package ch.cec.ircontrol.command;

import android.widget.EditText;

import ch.cec.ircontrol.controls.FormBuilder;

public class SonyKeyEditor extends CommandEditor
{
    protected SonyKeyEditor(SonyCommand command) {
        super(command);
        this.command = command;
    }

    private EditText keyInput;
    private SonyCommand command;

    @Override
    public void onConfirm() {
        super.onConfirm();
        // keyInput exists only after bind, so bind must run before confirm, populate and
        // validation.
        command.setSonyKey(keyInput.getText().toString());
    }



    @Override
    public void bind(FormBuilder form) {
        super.bind(form);
        form.addLabel("Sony key");
        keyInput = form.addEditText(FormBuilder.FieldType.id);
        form.setFieldBackground(keyInput, true);
        form.newRow();
    }

    @Override
    public void populate() {
        super.populate();
        keyInput.setText(command.getSonyKey());
    }

    @Override
    public boolean isInputValid() {
        // An empty key fails validation before any base check runs.
        if (keyInput.length() == 0)
            return false;
        return super.isInputValid();
    }

    @Override
    public Command createCommand()
    {
        return createCommand2();
    }



    public SonyCommand createCommand2() {
        return null;
    }
}
