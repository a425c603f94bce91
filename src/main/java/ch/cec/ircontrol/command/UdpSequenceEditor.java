/*
 * Form editor for a UDP sequence: bind adds a text field for the payload, populate fills it from
 * the model, validation rejects an empty field, and onConfirm writes the text back after the base
 * editor confirms.
 */
package ch.cec.ircontrol.command;

import android.widget.EditText;

import ch.cec.ircontrol.controls.FormBuilder;

public class UdpSequenceEditor extends CommandEditor {
    /**
     * Typed reference to the editor's model, so the payload can be read and set without casting.
     */
    private UdpSequence model;
    protected UdpSequenceEditor(UdpSequence model) {
        super(model);
        this.model = model;
    }

    private EditText sequenceInput;

    @Override
    public void onConfirm()
    {
        super.onConfirm();
        model.setSequence(sequenceInput.getText().toString());
    }



    @Override
    public void bind(FormBuilder form)
    {
        super.bind(form);
        form.addLabel("UDP Sequence");
        // The field starts empty until populate fills it from the model.
        sequenceInput = form.addTextInput("");
        form.setFieldBackground(sequenceInput, true);
        form.newRow();
    }

    @Override
    public void populate()
    {
        super.populate();
        sequenceInput.setText(model.getSequence());
    }

    @Override
    public boolean isInputValid() {
        // An empty field fails before any base check runs.
        if (sequenceInput.length() == 0)
            return false;
        return super.isInputValid();
    }

    @Override
    public Command createCommand()
    {
        return createSequence();
    }

    public UdpSequence createSequence() {
        return null;
    }
}
