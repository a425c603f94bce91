/*
 * Edits a CommandAction through command, argument and value rows, above the trigger row that
 * super.bind adds last. populate and onConfirm first run the base step for the trigger, then
 * handle these fields: the command is shown as its CommandType and stored back as that type's
 * label.
 */
package ch.cec.ircontrol.action;

import android.widget.EditText;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;

/**
 * Form for the command, argument and value of a CommandAction.
 */
public class CommandActionEditor extends ActionEditor {

	private ComboBox commandSelector;
	private EditText argumentField;
	private EditText valueField;
	/**
	 * Same object as the base's action, kept typed so the CommandAction getters need no cast.
	 */
	private CommandAction action;

	public CommandActionEditor(CommandAction action) {
		super(action);
		this.action = action;
	}

	@Override
	public String getLabel(int row) {
		// Row 0 shows the command label and row 1 the argument; any other row gets the base's
		// empty text.
		if (row == 0)
			return action.getCommand();
		if (row == 1)
			return action.getArgument();
		return super.getLabel(row);
	}

	@Override
	public void bind(FormBuilder form) {
		form.addLabel("Command");
		commandSelector = form.addSlider();
		commandSelector.setInput(CommandAction.CommandType.values());
		form.setFieldBackground(commandSelector, true);
		form.newRow();
		form.addLabel("Argument");
		argumentField = form.addEditText(FieldType.text);
		form.setFieldBackground(argumentField, true);
		form.newRow();
		form.addLabel("Value");
		valueField = form.addEditText(FieldType.text);
		form.newRow();
		super.bind(form);
	}

	@Override
	public void populate() {
		super.populate();
		CommandAction.CommandType type = CommandAction.CommandType.fromLabel(action.getCommand());
		// A stored label that matches no CommandType is not selected; the selector is left as it
		// is.
		if (type != null)
			commandSelector.setSelectedItem(type);
		argumentField.setText(action.getArgument());
		valueField.setText(action.getValue());
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// Needs a selected command, which isInputValid requires; with none, getSelectedItem is
		// null and the cast and getLabel fail.
		action.setCommand(((CommandAction.CommandType) commandSelector.getSelectedItem()).getLabel());
		action.setArgument(argumentField.getText().toString());
		// An empty value is stored as null, so innerXml writes no value element; the argument is
		// stored even when empty.
		action.setValue(valueField.getText().length() == 0 ? null : valueField.getText().toString());
	}

	@Override
	public boolean isInputValid() {
		// a command and its argument are needed
		if (commandSelector.getSelectedItem() == null)
			return false;
		if (argumentField.getText().length() == 0)
			return false;
		return super.isInputValid();
	}
}
