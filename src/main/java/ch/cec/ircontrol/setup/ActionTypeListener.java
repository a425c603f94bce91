/*
 * Reacts to a choice in the action-type combo box by creating a new action of that type and
 * replacing the editor form under the combo with one built for it. The new action, its editor and
 * the form layout are stored on the AddActionDialog, which reads them again when OK is pressed.
 */
package ch.cec.ircontrol.setup;

import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.widget.DisplayScaler;

class ActionTypeListener implements ComboBox.SelectionListener {
	final AddActionDialog addDialog;
	final RelativeLayout layout;
	ActionTypeListener(AddActionDialog addDialog,RelativeLayout layout) {
		this.addDialog=addDialog;
		this.layout=layout;
	}
	@Override
	public void onSelectionChanged(Object item, int pos) {
		ActionType actionType = (ActionType)item;
		try {
			// Creation by reflection needs a no-argument constructor. A failure here or anywhere
			// below is caught at the end and logged, not rethrown.
			addDialog.action=(Action)actionType.getActionClass().newInstance();
			// replace the editor form of the previously selected type
			if (addDialog.editorLayout!=null) {
				addDialog.editorLayout.setVisibility(View.GONE);
				layout.removeView(addDialog.editorLayout);
			}
			// Each type change gets a fresh layout, so no fields from the previous type's form
			// remain.
			addDialog.editorLayout = new RelativeLayout(layout.getContext());
			layout.addView(addDialog.editorLayout);
			addDialog.editor=addDialog.action.createEditor();
			addDialog.editor.setEditState(SetupMode.create);
			// A top offset of 60 places the editor rows below the type combo row, which
			// AddActionDialog lays out at offset 13.
			FormBuilder formBuilder = new FormBuilder(addDialog.editorLayout,3);
			formBuilder.setColumnWidths(new int [] {DisplayScaler.scaleValue(133),
													DisplayScaler.scaleValue(265),
													DisplayScaler.scaleValue(6)
												   });
			formBuilder.setTopOffset(DisplayScaler.scaleValue(60));
			addDialog.editor.bind(formBuilder);
			// The trigger choices are the widget's attribute names, and the widget's label is the
			// starting trigger.
			addDialog.editor.getTrigger().setInput(addDialog.widget.getAttributeNames());
			addDialog.editor.setInitialTrigger(addDialog.widget.getLabel());
			addDialog.editor.populate();
			// From here on, each validity change of this form reaches the add dialog's OK button
			// through ActionTypeFormListener.
			formBuilder.setOnChangeListener(new ActionTypeFormListener(this));
			formBuilder.setValidatable(addDialog.editor);
			formBuilder.refresh();
		} catch (Exception e) {
			Log.logErrorWithCause("Error while creating Action", LogCategory.ACTION, e);
		}
	}
}
