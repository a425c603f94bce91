/*
 * Edits a page action's target page, its return flag and its parameter. bind adds these three rows
 * above the base editor rows. populate and onConfirm each run the base step first and then move
 * the page fields between the form and the action. isInputValid refuses an empty page field before
 * it asks the base editor. The page can be typed in, or picked from a selection dialog that offers
 * only Normal and Multi pages.
 */
package ch.cec.ircontrol.action;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.FieldType;
import ch.cec.ircontrol.setup.PageType2;
import ch.cec.ircontrol.setup.dialogs.PageSelectDialog;

/**
 * Form for the page file of a PageAction, whether the page returns to the calling page, and the
 * parameter handed to it.
 */
public class LayoutFileEditor extends ActionEditor {

	private EditText fileField;
	private CheckableButton returnsBox;
	private EditText parameterField;
	/**
	 * The same object the base editor gets, kept as a PageAction so the page getters and setters
	 * need no casts.
	 */
	private PageAction action;

	public LayoutFileEditor(PageAction action) {
		super(action);
		this.action = action;
	}

	@Override
	public String getLabel(int row) {
		// Row 0 is labelled with the page file name; every other row takes the base label.
		if (row == 0)
			return action.getFile();
		return super.getLabel(row);
	}

	@Override
	public void bind(FormBuilder form) {
		form.addLabel("Page");
		fileField = form.addEditText(FieldType.text);
		form.setFieldBackground(fileField, true);
		ImageButton pageButton = form.addImageButton();
		form.newRow();
		pageButton.setOnClickListener(new DebouncedClickListener() {
			@Override
			public void onSingleClick(final View v) {
				final Activity activity = IRControlApplication.getCurrentActivity();
				// The dialog is 300 by 150 scaled units. On confirm, the chosen page's file name
				// goes into the field before the dialog's own confirm step runs.
				PageSelectDialog dialog = new PageSelectDialog(activity, scaleValue(300), scaleValue(150)) {
					@Override
					public void onConfirm() {
						fileField.setText(getSelectedPage().getFileName());
						super.onConfirm();
					}
				};
				dialog.showDialog();
				dialog.setDeviceStore(getManager());
				dialog.populateByTypes(new PageType2[] { PageType2.Normal, PageType2.Multi });
			}
		});

		form.addLabel("Return to Page");
		returnsBox = form.addCheckBox();
		form.newRow();

		form.addLabel("Parameter");
		parameterField = form.addEditText(FieldType.text);
		form.newRow();

		// The base rows are added after the three page rows, so they appear below them.
		super.bind(form);
	}

	@Override
	public void populate() {
		super.populate();
		fileField.setText(action.getFile());
		returnsBox.setChecked(action.isReturns());
		parameterField.setText(action.getParameter());
	}

	@Override
	public void onConfirm() {
		super.onConfirm();
		action.setFile(fileField.getText().toString());
		action.setReturns(returnsBox.isChecked());
		// An empty parameter field is stored as null rather than an empty string.
		action.setParameter(parameterField.getText().length() == 0 ? null : parameterField.getText().toString());
	}

	@Override
	public boolean isInputValid() {
		// a page file is needed
		if (fileField.getText().length() == 0)
			return false;
		return super.isInputValid();
	}
}
