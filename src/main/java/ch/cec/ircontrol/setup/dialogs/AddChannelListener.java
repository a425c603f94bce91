/*
 * Opens a new-channel editor when the add button is clicked, with no channel given, and hands it
 * this listener so the editor can reach the page afterwards.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class AddChannelListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	AddChannelListener(CommandSetupDialog page) {
		this.page=page;
	}
	@Override 
	public void onSingleClick(View v) {
		ChannelEditor dialog = new NewChannelEditor(this, page.activity, null);
	}
}
