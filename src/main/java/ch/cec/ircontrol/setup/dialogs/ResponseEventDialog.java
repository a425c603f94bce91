/*
 * Edits a ResponseHandler: its id, its regular expression, and the event parameter and value it
 * yields. fillContent loads the handler's fields into a form and wires validation so OK is enabled
 * only when expression, parameter and value are all non-empty; onConfirm copies all four fields
 * back. The Test button builds a new handler from the same command with the current unsaved field
 * values and opens HttpTestDialog with it, rather than passing the edited handler.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.R;
import ch.cec.ircontrol.command.Command;
import ch.cec.ircontrol.command.HttpCommand;
import ch.cec.ircontrol.command.ResponseHandler;
import ch.cec.ircontrol.command.TcpCommand;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.itach.SequenceCommand;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public class ResponseEventDialog extends DialogView {

    /**
     * Model from fillContent and written by onConfirm, so onConfirm needs fillContent to have run
     * first.
     */
    private ResponseHandler event;

    private EditText idInput;
    private EditText regexInput;
    private EditText paramInput;
    private EditText valueInput;

    public ResponseEventDialog(Activity parentActivity) {
        super(parentActivity, DisplayScaler.scaleValue(265), DisplayScaler.scaleValue(250),
                DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(400));
    }

    /**
     * The id is not checked by validation, so an empty id is stored as typed.
     */
    @Override
    public void onConfirm() {
        super.onConfirm();
        event.setHandlerId(idInput.getText().toString());
        event.setExpression(regexInput.getText().toString());
        event.setParameter(paramInput.getText().toString());
        event.setValue(valueInput.getText().toString());
    }

    @Override
    public void fillContent(RelativeLayout content, Object model) {
        this.event = (ResponseHandler)model;

        FormBuilder builder = new FormBuilder(content, 2);
        builder.setColumnWidths(new int[] {DisplayScaler.scaleValue(145), DisplayScaler.scaleValue(300)});
        builder.setTopOffset(DisplayScaler.scaleValue(13));
        builder.addLabel("ID");
        this.idInput = builder.addEditText(FormBuilder.FieldType.id);
        this.idInput.setText(event.getHandlerId());
        builder.newRow();
        builder.addLabel("Regular Expression");
        this.regexInput = builder.addEditText(FormBuilder.FieldType.text);
        this.regexInput.setText(event.getExpression());
        // Only the three fields that isInputValid checks get setFieldBackground(..., true); the ID
        // field does not.
        builder.setFieldBackground(this.regexInput, true);
        builder.newRow();
        builder.addVerticalSpace(DisplayScaler.scaleValue(10));
        // A label with no field, serving as a heading for the Parameter and Value rows.
        builder.addLabel("Event");
        builder.newRow();
        builder.addLabel("Parameter");
        this.paramInput = builder.addEditText(FormBuilder.FieldType.id);
        this.paramInput.setText(event.getParameter());
        builder.setFieldBackground(this.paramInput, true);
        builder.newRow();
        builder.addLabel("Value");
        this.valueInput = builder.addEditText(FormBuilder.FieldType.text);
        this.valueInput.setText(event.getValue());
        builder.setFieldBackground(this.valueInput, true);
        builder.newRow();
        ShiftButton testButton = new ShiftButton(builder.getContainer().getContext());
        testButton.setShiftedText("Test", 16);
        RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(60));
        // The top margin is the builder's current offset, so the button sits on the current form
        // row.
        lparams.setMargins(DisplayScaler.scaleValue(13), builder.getTopOffset(), 0, 0);
        testButton.setLayoutParams(lparams);
        testButton.setBackgroundResource(R.drawable.setupbutton);
        builder.getContainer().addView(testButton);
        testButton.setOnClickListener(new DebouncedClickListener() {
            @Override
            public void onSingleClick(View v) {
                Activity activity = IRControlApplication.getCurrentActivity();
                HttpTestDialog dialog = new HttpTestDialog(activity);
                Command command = event.getCommand();
                // Each supported command type has its own handler factory; any other type leaves
                // ehandler null and no test dialog opens.
                ResponseHandler ehandler = null;
                if (command instanceof HttpCommand) {
                    ehandler = ((HttpCommand)command).newHandler();
                }
                else if (command instanceof TcpCommand) {
                    ehandler = ((TcpCommand)command).newResponseHandler();
                }
                else if (command instanceof SequenceCommand) {
                    ehandler = ((SequenceCommand)command).newResponseHandler();
                }
                if (ehandler != null) {
                    // The handler id is not copied; the test needs only expression, parameter and
                    // value.
                    ehandler.setExpression(regexInput.getText().toString());
                    ehandler.setParameter(paramInput.getText().toString());
                    ehandler.setValue(valueInput.getText().toString());

                    dialog.showAsDialog(ehandler);
                }
            }
        });
        builder.newRow();
        builder.newRow();

        builder.setOnChangeListener(new FormBuilder.OnChangeListener() {
            @Override
            public void onChange(Validatable validatable, boolean allValuesOk) {
                ResponseEventDialog.this.getOkButton().setEnabled(allValuesOk);
            }
        });
        // Every checked field must be non-empty: an expression "(\d+)" with parameter "vol" and an
        // empty value still returns false and keeps OK disabled.
        builder.setValidatable(new Validatable() {
            @Override
            public boolean isInputValid() {
                if (regexInput.getText().length() == 0) {
                    return false;
                }
                if (paramInput.getText().length() == 0) {
                    return false;
                }
                if (valueInput.getText().length() == 0) {
                    return false;
                }

                return true;
            }
        });
        // Called after the change listener and validatable are set, so both are in place when it
        // runs.
        builder.refresh();
        setTitle("Response Event");
    }
}
