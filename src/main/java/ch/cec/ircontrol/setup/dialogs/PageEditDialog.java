/*
 * Dialog that creates a new page definition or edits an existing one, leaving the fields
 * themselves to a PageEditor. fillContent binds the editor to a two-column form and, for an
 * existing page, fills the fields from it; the form's validity then drives the OK button. On
 * confirm the editor writes its fields back, the page becomes the dialog result, and only then
 * does the base confirm run.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageEditor;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

public class PageEditDialog extends DialogView {

	private PageDefinition page;
	private PageEditor editor;
	
	public PageEditDialog(Activity activity) {
		super(activity,
				DisplayScaler.scaleValue(265), DisplayScaler.scaleValue(120), DisplayScaler.scaleValue(500), DisplayScaler
				.scaleValue(400));
	}

	@Override
	public String getHelpUrl(String locale) {
		String url;
		if ("de".equals(locale)) {
			url = "http://help.vendor.example/handbuch/layouts/pages/";
		} else {
			url = "http://help.vendor.example/manual/layouts/pages/";
		}
		return url;
	}
	
	@Override
	public void onConfirm() {
		// Order matters: the editor must write back before setResult hands the page out, and the
		// base confirm runs last.
		editor.onConfirm();
		this.setResult(page);
		super.onConfirm();
	}
	
	@Override
	public void fillContent(final RelativeLayout parentLayout, Object content) {
		int columnWidth = 133;

		page = (PageDefinition) content;
		// A null content means create mode: a blank page definition is made so the editor always
		// has a target.
		if (page == null) page = new PageDefinition();
		final FormBuilder form = new FormBuilder(parentLayout, 2);
		form.setColumnWidths(new int[] { DisplayScaler.scaleValue(columnWidth),
				DisplayScaler.scaleValue(300), });
		form.setTopOffset(DisplayScaler.scaleValue(13));
		editor = new PageEditor(page);
		editor.setEditState(content != null ? SetupMode.edit : SetupMode.create);
		editor.bind(form);
		if (content != null) {
			// populate runs only when an existing page is being edited.
			editor.populate();
		}

		form.setOnChangeListener(new FormBuilder.OnChangeListener() {
			@Override
			public void onChange(Validatable validatable, boolean valid) {
				PageEditDialog.this.getOkButton().setEnabled(valid);
			}
		});
		editor.setEditState(content == null ? SetupMode.create : SetupMode.edit);
		form.setValidatable(editor);
		form.refresh();
	}
	
}
