/*
 * Rebuilds the device form in the given panel when the editor combo box selection changes.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.SetupMode;

class EditorSelectionListener implements ComboBox.SelectionListener{
	final CommandSetupDialog page;
	final RelativeLayout panel;
	final FormBuilder formBuilder;
	EditorSelectionListener(CommandSetupDialog page,RelativeLayout panel,  FormBuilder formBuilder) {
		this.page = page;
		this.panel=panel;
		this.formBuilder=formBuilder;
	}
	 @Override public void onSelectionChanged(Object selectedItem, int position) {
		    // The form is repopulated only when no editor exists yet or the editor is in create
		    // mode. A device already being edited keeps its fields when the combo changes.
		    if((CommandSetup.getEditor(page.setup)==null)||
		    		CommandSetup.getEditor(page.setup).getEditState().equals(SetupMode.create))
		    	page.populateDevice(panel,selectedItem, formBuilder);
		  }
	}
