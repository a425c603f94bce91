/*
 * Editor for one TCP step, with an operation selector placed before the base sequence form; the
 * chosen operation decides which inputs are live. Changing the selection enables the sequence text
 * only for sending operations and the response add button only for receiving ones. On confirm the
 * operation is stored before the base editor writes its fields, and buildCommand produces a fresh
 * step for the same device and owning sequence.
 */
package ch.cec.ircontrol.command;

import android.view.View;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.device.Device2;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.itach.SequenceEditor;

public class TcpCommandEditor extends SequenceEditor
{
    private ComboBox operationSelector;

    public TcpCommandEditor(TcpCommand model) {
        super(model);
    }

    private void updateFields(TcpCommand.TcpOperation oper) {
        // Example: READ_LINE disables the text and enables the add button, SEND_RECEIVE_DATA
        // enables both, and OPEN_SOCKET and CLOSE_SOCKET disable both.
        if (TcpCommand.TcpOperation.SEND_DATA.equals(oper) ||
            TcpCommand.TcpOperation.SEND_RECEIVE_DATA.equals(oper) ||
            TcpCommand.TcpOperation.OPEN_SEND_RECEIVE_CLOSE.equals(oper))
        {
            sequenceText.setEnabled(true);
        } else {
            sequenceText.setEnabled(false);
        }
        if (TcpCommand.TcpOperation.RECEIVE_DATA.equals(oper) ||
                TcpCommand.TcpOperation.READ_LINE.equals(oper) ||
            TcpCommand.TcpOperation.SEND_RECEIVE_DATA.equals(oper) ||
            TcpCommand.TcpOperation.OPEN_SEND_RECEIVE_CLOSE.equals(oper))
        {
            responseList.getAddButton().setEnabled(true);
        }
        else
        {
            responseList.getAddButton().setEnabled(false);
        }


    }

    @Override
    public void onConfirm() {
        TcpCommand commandToEdit = (TcpCommand)getModel();
        commandToEdit.setAction(((TcpCommand.TcpOperation)operationSelector.getSelectedItem()));

        super.onConfirm();
    }

    @Override
    public void bind(FormBuilder form) {
        form.addLabel("TCP Operation");
        // The selector is added to the form before the base editor adds its fields.
        operationSelector = form.addSlider();
        operationSelector.setInput(TcpCommand.TcpOperation.values());
        operationSelector.addSelectionListener(new ComboBox.SelectionListener() {
            @Override
            public void onSelectionChanged(Object selectedItem, int selectedIndex)
            {
                updateFields((TcpCommand.TcpOperation)selectedItem);
            }
        });
        super.bind(form);
        // The option input and its label are hidden, but INVISIBLE still keeps their space in the
        // layout.
        getOptionView().setVisibility(View.INVISIBLE);
        getOptionLabel().setVisibility(View.INVISIBLE);
    }

    @Override
    public void populate() {
        TcpCommand command = (TcpCommand)getModel();
        operationSelector.setSelectedItem(command.getOperation());
        super.populate();


    }

    @Override
    public boolean isInputValid() {
        // Closing needs only a selected operation; the base isInputValid checks are not run here.
        return operationSelector.getSelectedItem() != null;
    }

    public TcpCommand buildCommand()
    {
        TcpCommand command = (TcpCommand)getModel();
        Device2 device = command.getRemote();
        // The new step reuses the model's device and owning sequence and takes its id, text and
        // operation from the form; the edited model itself is not changed here.
        TcpCommand c = new TcpCommand(device, command.getOwningSequence());

        c.setCommandId(getInputText());
        c.setSequence(sequenceText.getText().toString());
        c.setAction((TcpCommand.TcpOperation)operationSelector.getSelectedItem());
        return c;
    }

    @Override
    public SequenceCommand createSequenceCommand()
    {
        return buildCommand();
    }

    @Override
    public Command createCommand()
    {
        return buildCommand();
    }
}
