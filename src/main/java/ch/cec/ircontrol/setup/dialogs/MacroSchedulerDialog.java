/*
 * Opens a dialog that creates or edits a scheduled macro through a MacroScheduleEditor.
 * fillContent asks the ScheduledMacro for an editor and sets create or edit mode depending on
 * whether a macro already exists. It then binds the editor to a FormBuilder as its validatable,
 * and each change enables OK according to the validity flag passed to the listener. On confirm,
 * the editor's onConfirm runs first, then the dialog's own, then the onClose hook.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.FormBuilder.OnChangeListener;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.macro.MacroScheduleEditor;
import ch.cec.ircontrol.macro.ScheduledMacro;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.SetupDataManager;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

public class MacroSchedulerDialog {

	/**
	 * Optional macro source; getMacrotask falls back to the SetupDataManager instance while this
	 * is null.
	 */
	private Registry macrotask;
	private ScheduledMacro macroManager;
	
	public MacroSchedulerDialog(ScheduledMacro manager) {
		this.macroManager = manager;
	}
	
	/**
	 * Hook called after the dialog is confirmed; empty here.
	 */
	public void onClose() {
		
	}
	
	public void show(Activity activity) {
		DialogView dialog = new DialogView(activity, DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(95),
				DisplayScaler.scaleValue(580), DisplayScaler.scaleValue(620)) {
			
			private MacroScheduleEditor editor;
			
			@Override
			public String getHelpUrl(String lang) {
				if ("de".equals(lang)) {
					return "http://docs.example/handbuch/macro-planer/";
				}
				return "http://docs.example/manual/macros/macro_scheduler/";
			}

			@Override
			public void onConfirm() {
				// The editor acts before the base confirm handling and before onClose runs.
				editor.onConfirm();
				super.onConfirm();
				MacroSchedulerDialog.this.onClose();
			}
			
			@Override
			public void fillContent(RelativeLayout area, Object data) {
				editor = macroManager.createTask();
				editor.setEditState(macroManager.getMacro() == null ? SetupMode.create : SetupMode.edit);
				editor.setMacroSource(getMacrotask());
				FormBuilder form = new FormBuilder(area, 3);
				form.setTopOffset(DisplayScaler.scaleValue(13));
				form.setColumnWidths(new int[] {DisplayScaler.scaleValue(180), DisplayScaler.scaleValue(265), DisplayScaler.scaleValue(100)});
				form.setValidatable(editor);
				form.setOnChangeListener(new OnChangeListener() {
					
					@Override
					public void onChange(Validatable obj, boolean data) {
						getOkButton().setEnabled(data);
					}
				});
				editor.bind(form);
				// In edit mode the form is filled from the existing entry right after binding.
				if (editor.getEditState() == SetupMode.edit) {
					editor.populate();
				}
			}
			
			@Override
			public void close() {
				super.close();
			}
		};
		dialog.showDialog();
		// The title follows the same rule as the edit state: no macro yet means create.
		dialog.setTitle(macroManager==null || macroManager.getMacro()==null ? "Create Macrotask" : "Edit Macrotask");
	}

	public void setMacrotask(Registry macrotask) {
		this.macrotask = macrotask;
	}
	
	public Registry getMacrotask() {
		if (macrotask == null) {
			return SetupDataManager.getInstance();
		} else {
			return macrotask;
		}
	}
}
