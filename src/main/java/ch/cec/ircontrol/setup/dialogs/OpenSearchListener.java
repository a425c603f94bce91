/*
 * Opens the device search dialog, fills it with candidate commands, and wires its search button to
 * open a result dialog for the slot selected in the panel.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;
import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditor;
import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.SelectionPanel;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;

/**
 * Provides the listener, which opens the search
 * Dialog
 */
class OpenSearchListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	final SelectionPanel panel;
	final SelectableArrayAdapter adapter;
	OpenSearchListener(CommandSetupDialog page, SelectionPanel panel, SelectableArrayAdapter adapter) {
		this.page=page;
		this.panel=panel;
		this.adapter=adapter;
	}
	@Override 
	public void onSingleClick(View v) {
		CommandSelectDialog dialog = new DeviceSearchDialog(this, page.getActivity(), scaleValue(200), scaleValue(140));
		// The dialog takes its device store from the setup's settings before it is shown and
		// filled.
		dialog.setDeviceStore(page.setup.getSettings());
		dialog.showDialog();
		// In create mode the candidates are the commands of the device being built; otherwise
		// every command of the edited device's gateway is listed.
		if(SetupMode.create.equals(getEditor(page.setup).getEditState()))
			dialog.addCommands(getEditor(page.setup).getDevice().getCommands());
		else {
			// Commands are loaded for the edited device's gateway id, and the device itself is
			// passed to the dialog only when it reports itself valid.
			dialog.loadCommands(getEditedDevice(page.setup).getGatewayId());
			if(getEditedDevice(page.setup).isValid())
				dialog.setDevice(getEditedDevice(page.setup));
		}
		// The search button is shown and given a listener that closes this dialog and opens the
		// results for the selected slot.
		dialog.getSearchButton().setVisibility(View.VISIBLE);
		dialog.getSearchButton().setOnClickListener(new SearchButtonListener(this, dialog));
	}
}
