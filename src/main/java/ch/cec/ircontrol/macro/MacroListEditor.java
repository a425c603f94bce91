/*
 * Edits a Macro's ID and its action list through a form. bind creates the ID field. populate fills
 * that field and stages copies of the model's actions in a working list. addMacro and removeMacro
 * change only that list. onConfirm writes the ID and replaces the model's actions with the staged
 * list. bind must run first, since the other methods use the field it creates.
 */
package ch.cec.ircontrol.macro;

import android.widget.EditText;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.EditableItem;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.setup.SetupMode;

import java.util.ArrayList;

public class MacroListEditor implements EditableItem {
	private SetupMode editState;
	private Macro model;
	private EditText macroIdField;
	/**
	 * Staged actions, kept apart from the model until onConfirm; duplicates are allowed because
	 * add does not check for them.
	 */
	private ArrayList<Action> selectedMacros = new ArrayList<Action>();
	
	public MacroListEditor(Macro current) {
		model = current;
	}
	
	@Override
	public void bind(FormBuilder builder) {
		builder.addLabel("Macro ID");
		macroIdField = builder.addEditText(FieldType.id);
		builder.setFieldBackground(macroIdField, true);
		builder.newRow();
	}

	@Override
	public boolean isInputValid() {
		// Any non-empty text is accepted, including whitespace only.
		return macroIdField.getText().length() != 0;
	}

	@Override
	public void onConfirm() {
		model.setMacroId(macroIdField.getText().toString());
		// Clearing first makes confirm replace the model's actions instead of appending to them.
		model.clearActions();
		for (Action a : selectedMacros) {
			model.addAction(a);
		}
	}
	
	public void addMacro(Action a) {
		if (a != null) {
			selectedMacros.add(a);
		}
	}
	
	public void removeMacro(Action a) {
		// Removes the first element equal to a, if there is one; a missing element leaves the list
		// unchanged.
		selectedMacros.remove(a);
	}
	
	public Action[] getMacros() {
		// Returns a new array, so reordering or replacing its entries does not alter the staged
		// list.
		return selectedMacros.toArray(new Action[selectedMacros.size()]);
	}

	@Override
	public void populate() {
		macroIdField.setText(model.getMacroId());
		// populate appends without clearing, so calling it twice stages every action twice unless
		// clear() runs in between.
		for (Action a : model.getActions()) {
			// Stages the result of a.copy() rather than the model's own instance.
			addMacro(a.copy());
		}
	}

	public void clear() {
		selectedMacros.clear();
	}

	@Override
	public SetupMode getEditState() {
		return editState;
	}

	@Override
	public Object getModel() {
		return model;
	}

	@Override
	public void setEditState(SetupMode editState) {
		this.editState = editState;
	}

}
