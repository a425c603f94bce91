/*
 * Puts the selected action's editor into edit mode, then lets the page open its edit dialog. When
 * that dialog saves, the page only redraws the list.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.widget.AbstractWidget;

class EditActionClickListener extends DebouncedClickListener {
	final ControlSetupDialog dialog;
	final AbstractWidget widget;
	EditActionClickListener(ControlSetupDialog dialog,AbstractWidget widget) {
		this.dialog=dialog;
		this.widget=widget;
	}
	@Override
	public void onSingleClick(View v) {
		ActionEditor item = (ActionEditor)dialog.page.actionPanel.getSelectedItem();
		item.setEditState(SetupMode.edit);
		dialog.page.editAction(widget,item);		
	}
}
