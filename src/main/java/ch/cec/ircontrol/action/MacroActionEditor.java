/*
 * Form editor for a MacroAction with a single macro id field. A picker button opens a list of the
 * manager's macros sorted by id, and the chosen entry's text is put into the field. populate
 * copies the action's id into the field, isInputValid refuses an empty field, and onConfirm stores
 * the field text.
 */
package ch.cec.ircontrol.action;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.setup.dialogs.ValuePickerDialog;

import java.util.Arrays;
import java.util.Comparator;

public class MacroActionEditor extends ActionEditor {

	private EditText macroIdField;
	private MacroAction macroAction;

	public MacroActionEditor(MacroAction n) {
		super(n);
		macroAction = n;
	}

	@Override
	public String getLabel(int row) {
		if (row == 0)
			return macroAction.getMacroId();
		// Only row 0 has a label; every other row is empty instead of falling back to the base
		// editor.
		return "";
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		// Unlike the device editors, this stores the field even when empty, but isInputValid refuses an
		// empty field.
		macroAction.setMacroId(macroIdField.getText().toString());
	}

	@Override
	public void bind(FormBuilder form) {
		form.addLabel("Macro ID");
		macroIdField = form.addEditText(FieldType.id);
		form.setFieldBackground(macroIdField, true);
		final ImageButton btn = form.addImageButton();
		form.newRow();
		btn.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(final View v) {
				// show macro select dialog
				final Activity d = IRControlApplication.getCurrentActivity();
				final ValuePickerDialog dev = new ValuePickerDialog(d, "Select Macro", scaleValue(400), scaleValue(135)) {
					@Override
					public void onConfirm() {
						// The field gets the string form of the selected item, and this happens
						// before the dialog's own confirm runs.
						macroIdField.setText(getSelectedValue().toString());
						super.onConfirm();
					}
				};
				dev.showDialog();
				Macro[] items = getManager().getMacros();
				// Orders by macro id with String.compareTo, so the order is case-sensitive: for
				// example "Zoom" comes before "alarm".
				Arrays.sort(items, new Comparator<Macro>() {

					@Override
					public int compare(Macro lhs, Macro rhs) {
						return lhs.getMacroId().compareTo(rhs.getMacroId());
					}

				});
				dev.addItems(items);
			}
		});

		super.bind(form);
	}

	@Override
	public void populate() {
		super.populate();
		// Unlike the device editors, the id is written even when null or empty.
		macroIdField.setText(macroAction.getMacroId());
	}

	@Override
	public boolean isInputValid() {
		// the input field must not be empty
		if (macroIdField.getText().length() == 0)
			return false;
		return super.isInputValid();
	}

}
