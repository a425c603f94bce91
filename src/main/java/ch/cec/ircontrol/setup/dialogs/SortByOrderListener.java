/*
 * Switches the channel list to order sorting. It shows the order option in gray, clears the id
 * option's background, stores the order sort mode in the setup and has the page re-sort its
 * channels.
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
 * to "order".
 *
 */
class SortByOrderListener extends DebouncedClickListener{
	final CommandSetupDialog page;
	/**
	 * Both option layouts are held so one click can highlight order and clear id, the reverse of
	 * the id listener.
	 */
	final RelativeLayout idLayout, orderLayout;
	SortByOrderListener(CommandSetupDialog page, RelativeLayout idLayout, RelativeLayout orderLayout) {
		this.page=page;
		this.idLayout=idLayout;
		this.orderLayout=orderLayout;
	}
	@Override 
	public void onSingleClick(View v) {
		idLayout.setBackgroundColor(Color.TRANSPARENT);
		orderLayout.setBackgroundColor(Color.GRAY);
		setSortMode(page.setup, SortMode.order);
		page.sortChannels();
	}
}
