/*
 * A form dialog for a picture category's name and path, both prefilled from the editor's store.
 * Confirming writes both fields back into the store and then calls the editor's onClose. A
 * CategoryValidator and a ValidityListener are attached to the form, and the button beside the
 * path field gets a PathBrowseClickListener.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

class PictureCategoryEditDialog extends DialogView {
	EditText nameInput;
	EditText pathInput;
	final PictureCategoryEditor editor;
	
	PictureCategoryEditDialog(PictureCategoryEditor editor, Activity activity, int x, int y,
			int width, int height) {
		super(activity, x, y, width, height);
		this.editor = editor;
	}

	@Override
	public void onConfirm() {
		// Both fields are stored exactly as typed, without trimming.
		editor.store.setName(nameInput.getText().toString());
		editor.store.setPath(pathInput.getText().toString());
		editor.onClose();
	}
	
	@Override
	public void fillContent(RelativeLayout parentLayout, Object content) {
		// Three columns: label, text field and the path's image button, scaled widths 150, 300 and
		// 70.
		FormBuilder formBuilder = new FormBuilder(parentLayout, 3);
		formBuilder.setTopOffset(DisplayScaler.scaleValue(20));
		formBuilder.setStartOffset(DisplayScaler.scaleValue(15));
		formBuilder.setColumnWidths(new int[]{DisplayScaler.scaleValue(150), DisplayScaler.scaleValue(300), DisplayScaler.scaleValue(70)});
		formBuilder.addLabel("Name");
		nameInput = formBuilder.addEditText(FormBuilder.FieldType.text);
		nameInput.setText(editor.store.getName());
		formBuilder.setFieldBackground(nameInput, true);
		formBuilder.newRow();
		formBuilder.addLabel("Path");
		pathInput = formBuilder.addEditText(FormBuilder.FieldType.text);
		ImageButton pathBrowseButton = formBuilder.addImageButton();
		formBuilder.setFieldBackground(pathInput, true);
		pathInput.setText(editor.store.getPath());
		formBuilder.newRow();
		// Attached after both fields exist and are filled.
		formBuilder.setValidatable(new CategoryValidator(this));
		formBuilder.setOnChangeListener(new ValidityListener(this));
		pathBrowseButton.setOnClickListener(new PathBrowseClickListener(this));
	}
}
