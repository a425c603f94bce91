/*
 * Creates a new page layout seeded from an existing one. fillContent takes the source
 * PageDefinition from the context and builds a form: the source name is shown read-only, and a
 * PageEditor is bound to a fresh target definition. onConfirm has the editor write its fields into
 * the target and returns that target as the dialog result. fillContent must run before onConfirm,
 * because it creates both the editor and the target.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.PageEditor;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

public class CopyLayoutDialog extends DialogView {
	private PageDefinition sourceLayout, targetLayout;
	private PageEditor layoutEditor;
	private EditText sourceField;
	
	public CopyLayoutDialog(Activity activity) {
		super(activity, 
			  DisplayScaler.scaleValue(262 + 3), 
			  DisplayScaler.scaleValue(138 + 2), 
			  DisplayScaler.scaleValue(500), 
			  DisplayScaler.scaleValue(470));
	}
	
	@Override
	public void onConfirm() {
		// The editor commits its field values to targetLayout before targetLayout is handed back
		// as the result.
		layoutEditor.onConfirm();
		this.setResult(targetLayout);
		super.onConfirm();
	}
	
	@Override
	public void fillContent(RelativeLayout content, Object context) {
		this.setTitle("Copy Layout");
		
		// The context must be a PageDefinition; any other type fails this cast.
		sourceLayout = (PageDefinition) context;
		targetLayout = new PageDefinition();
		
		FormBuilder builder = new FormBuilder(content, 2);
		builder.setColumnWidths(new int[]{DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(300)});
		builder.setTopOffset(DisplayScaler.scaleValue(13));
		builder.addLabel("Source Layout");
		sourceField = builder.addEditText(FormBuilder.FieldType.text);
		sourceField.setEnabled(false);
		builder.newRow();
		builder.addVerticalSpace(DisplayScaler.scaleValue(20));
		
		targetLayout.setType(sourceLayout.getType());
		
		// The editor works in create mode on the new target with its size fields locked, so the
		// copy keeps the base dimensions taken from the source just below, before populate() runs.
		layoutEditor = new PageEditor(targetLayout);
		layoutEditor.setEditState(SetupMode.create);
		layoutEditor.bind(builder);
		layoutEditor.lockSize();
		targetLayout.setBasePageHeight(sourceLayout.getBasePageHeight());
		targetLayout.setBasePageWidth(sourceLayout.getBasePageWidth());
		targetLayout.setType(sourceLayout.getType());
		sourceField.setText(sourceLayout.getName());
		layoutEditor.populate();
		
		// OK follows form validity, which FormBuilder asks of the PageEditor set as its
		// validatable.
		builder.setOnChangeListener(new FormBuilder.OnChangeListener() {
			@Override
			public void onChange(Validatable field, boolean valid) {
				getOkButton().setEnabled(valid);
			}
		});
		builder.setValidatable(layoutEditor);
		
		builder.refresh();
	}
	
	@Override
	public DialogActivity.DialogEntry showAsDialog(Object context) {
		return super.showAsDialog(context);
	}
}
