/*
 * Switches the channel list to id sorting. It shows the id option in gray and clears the order
 * option's background, stores the id sort mode in the setup, and then asks the page to re-sort.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.setSortMode;

import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.dialogs.CommandSetup.SortMode;

/**
 * The Listener, which sets the Channel, Sort Mode
 * to "id".
 *
 */
class SortByIdListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	/**
	 * Both option layouts are held so one click can highlight the chosen option and clear the
	 * other.
	 */
	final RelativeLayout idLayout, orderLayout;
	SortByIdListener(CommandSetupDialog page, 
		RelativeLayout idLayout, 
		RelativeLayout orderLayout) {
		this.page=page;
		this.idLayout=idLayout;
		this.orderLayout=orderLayout;
	}
	@Override 
	public void onSingleClick(View v) {
		idLayout.setBackgroundColor(Color.GRAY);
		orderLayout.setBackgroundColor(Color.TRANSPARENT);
		setSortMode(page.setup, SortMode.id);
		page.sortChannels();
	}
}
