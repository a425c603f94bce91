/*
 * Base class that callers extend to edit a control in a ControlSetupDialog. showDialog opens the
 * dialog, which fills this class's tab, header and action-list fields and calls back onReady,
 * onSave, onDelete, onControlChanged and release. The tab and header helpers dereference fields
 * that exist only after the dialog has built its header and pages, so subclasses should call them
 * from onReady or later. getDeviceStore falls back to SetupDataManager when no store has been set.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.CheckableButton;
import ch.cec.ircontrol.log.Registry;
import ch.cec.ircontrol.setup.controls.BaseControl;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.ActionDialogTask;
import ch.cec.ircontrol.setup.dialogs.ListPanel;
import ch.cec.ircontrol.widget.AbstractWidget;
import ch.cec.ircontrol.widget.DisplayScaler;
import ch.cec.ircontrol.widget.controls.ShiftButton;

public abstract class ControlSetupPage {

	private DialogView dialog;
	private Activity activity;
	ListPanel actionPanel;
	SelectableArrayAdapter<ActionEditor> actionAdapter;
	private Registry deviceStore;
	/**
	 * Tab order is control, layout, actions, events; setTabText indexes into this array.
	 */
	ToggleButton [] tabButtons;
	ToggleButton controlTab;
	ToggleButton layoutTab;
	ToggleButton actionsTab;
	ToggleButton eventsTab;		
	CheckableButton fixPositionCheck;
	TextView fixPositionLabel;
	ShiftButton deleteButton;
	private int mode=0;
	public void setMode(int mode) {
		this.mode=mode;
	}
	public void onReady() {
		
	}
	public void setTabText(int index, String text) {
		// All three texts are set so the label stays the same whether the tab is checked or not.
		tabButtons[index].setText(text);
		tabButtons[index].setTextOn(text);
		tabButtons[index].setTextOff(text);
	}
	public void showDialog(Activity activity, BaseControl control) {
		this.activity=activity;
		// The same activity serves as the dialog host and as hostActivity for the add-action
		// dialog. The dialog sits at 265,40 with size 730 by 670 (scaled).
		dialog =new ControlSetupDialog(this,
				activity,
				DisplayScaler.scaleValue(265),
				DisplayScaler.scaleValue(40), 
				DisplayScaler.scaleValue(730),
				DisplayScaler.scaleValue(670),
				control,
				activity
									 );
		dialog.showDialog();
		dialog.setTitle(control.getControlTypeText());
	}
	public abstract void onSave(BaseControl control);
	public void setDeviceStore(Registry store) {
		this.deviceStore=store;
	}
	/**
	 * After the editor confirms, the list is redrawn so edits made to the editor show up in their row.
	 */
	public void editAction(AbstractWidget widget, ActionEditor action) {
		ActionDialogTask task = new ActionDialogTask(widget,action) {
			@Override
			public void saveChanges() {
				actionAdapter.notifyDataSetChanged();				
			}
		};
		// The edit task uses the page's store, or SetupDataManager when none is set.
		task.setRegistry(getDeviceStore());
		task.showEditDialog(activity);
	}
	public void disableActionsTab() {
		actionsTab.setEnabled(false);
		// Disabled with white text, the same look fillContent gives an actions tab whose widget
		// has no attributes.
		actionsTab.setTextColor(0xffffffff);
	}
	public abstract void onDelete(BaseControl control);
	public void disableLayoutTab() {
		layoutTab.setEnabled(false);
		layoutTab.setTextColor(0xffffffff);
	}
	public void onControlChanged(BaseControl control) {
		
	}
	public void hideFixPosition() {
		fixPositionLabel.setVisibility(View.INVISIBLE);
		fixPositionCheck.setVisibility(View.INVISIBLE);
	}
	public void release() {
		activity=null;
		// The adapter is null before the actions page is built and after an earlier release, so it
		// is checked before clearing.
		if (actionAdapter!=null) {
			actionAdapter.clear();
		}
		actionAdapter=null;
		deviceStore=null;
	}
	public Button getDeleteButton() {
		return deleteButton;
	}
	public
	Registry getDeviceStore() {
		// The store is also null after release, so later callers get SetupDataManager's instance.
		if (deviceStore==null) {
			return SetupDataManager.getInstance();
		}
		return deviceStore;
	}
}
