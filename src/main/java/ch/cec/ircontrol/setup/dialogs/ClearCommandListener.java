/*
 * Opens the confirmation dialog that resets the command of the slot selected in the panel. It
 * keeps the panel and adapter so that the dialog can read the selection and refresh the list.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.setup.dialogs.CommandSetup.Slot;

/**
 * The Listener, which opens the "Clear Command"
 * Dialog
 *
 */
class ClearCommandListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	final SelectionPanel panel;
	final SelectableArrayAdapter adapter;
	ClearCommandListener(CommandSetupDialog page, SelectionPanel panel, SelectableArrayAdapter adapter) {
		this.page = page;
		this.panel = panel;
		this.adapter = adapter;
	}
	@Override 
	public void onSingleClick(View onj) {
		// The panel's selected item is cast to a slot, so this listener expects a panel that lists
		// slots.
		Slot slot = (Slot)panel.getSelectedItem();
		YesNoDialog dialog = new ClearCommandDialog(this, 
				page.activity, 
				scaleValue(400), scaleValue(200), 
				scaleValue(400), scaleValue(300), 
				slot
				);
		dialog.setTitle("Clear Command");
		dialog.showDialog();
	}
}
