package ch.cec.ircontrol.command;

import android.widget.EditText;
import android.widget.TextView;

import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;

/**
 * Base of the forms that edit one command of a device. The base form holds the command id;
 * subclasses add their own rows after it.
 * <br/>
 * The command dialog builds the form (buildForm, which binds it), fills it from the command when
 * one is edited (loadModel, which loads it), asks whether it is valid (isInputValid) and writes it back
 * on confirm (applyChanges, which saves it); onSetup is called when the dialog goes away.
 */
public abstract class CommandEditor implements EditableItem {

	private Command model;
	private TextView idLabel;
	private EditText idInput;
	private SetupMode editState = SetupMode.edit;
	private Registry listener;

	/**
	 * Leaves the model null; onShow then leaves the id field empty.
	 */
	protected CommandEditor() {
	}

	public CommandEditor(Command model) {
		this.model = model;
	}

	/**
	 * A new command built from the current form values, without changing the edited command; null
	 * where the editor builds none.
	 */
	public abstract Command createCommand();

	/**
	 * buildForm, loadModel and applyChanges each lead down to bind, populate and onConfirm. A
	 * subclass overrides those, and both the dialog's calls and the EditableItem calls reach it.
	 */
	public void buildForm(FormBuilder form) {
		bind(form);
	}

	@Override
	public void bind(FormBuilder form) {
		idLabel = form.addLabel("Command ID");
		idInput = form.addEditText(FormBuilder.FieldType.id);
		form.setFieldBackground(idInput, true);
		form.newRow();
	}

	public void loadModel() {
		load();
	}

	public void load() {
		populate();
	}

	/**
	 * Fills the form from the edited command.
	 */
	@Override
	public void populate() {
		onShow();
	}

	public void onShow() {
		if (model != null) {
			// Without a model the id field keeps what it had.
			idInput.setText(model.getCommandId());
		}
	}

	public void applyChanges() {
		save();
	}

	public void save() {
		onConfirm();
	}

	/**
	 * Writes the form into the edited command.
	 */
	@Override
	public void onConfirm() {
		// Needs a model and a bound form.
		model.setCommandId(getInputText());
	}

	/**
	 * Whether the form holds a valid command.
	 */
	@Override
	public boolean isInputValid() {
		return isValid();
	}

	public boolean isValid() {
		return canConfirm();
	}

	public boolean canConfirm() {
		// Before bind the form is never valid.
		return idInput != null && idInput.getText().length() > 0;
	}

	/**
	 * Whether the form values can be sent as a test.
	 */
	public boolean canSend() {
		// A subclass that only overrides isInputValid also changes whether a test can be sent.
		return isInputValid();
	}

	/**
	 * Called when the command dialog is closed.
	 */
	public void onSetup() {
	}

	/**
	 * The command id field; editors of commands that store no id hide it.
	 */
	public EditText getOptionView() {
		return idInput;
	}

	public TextView getOptionLabel() {
		return idLabel;
	}

	/**
	 * The command id typed into the form.
	 */
	public String getInputText() {
		return idInput.getText().toString();
	}

	@Override
	public Command getModel() {
		return model;
	}

	@Override
	public SetupMode getEditState() {
		return editState;
	}

	@Override
	public void setEditState(SetupMode editState) {
		this.editState = editState;
	}

	public void setListener(Registry listener) {
		this.listener = listener;
	}

	/**
	 * Falls back to the shared SetupDataManager when no registry was set.
	 */
	public Registry getListener() {
		if (listener == null) {
			return SetupDataManager.getInstance();
		}
		return listener;
	}
}
