/*
 * Asks for confirmation and, on yes, sets every entry's order value to its id in the edited
 * device's directory, re-sorts the page's channel list and saves the device.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.setup.dialogs.CommandSetup.getEditedDevice;
import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;
import static ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.device.DeviceDirectory;
import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.setup.YesNoDialog;

/**
 * Confirms resetting the order of all directory
 * entries to their ids.
 */
class ResetSortOrderDialog extends YesNoDialog{
	final ResetSortOrderListener listener;
	ResetSortOrderDialog(ResetSortOrderListener listener, Activity context, int width, int height, int maxW, int maxH) {
		super(context, width, height, maxW, maxH);
		this.listener=listener;
	}
	@Override public void fillContent(RelativeLayout panel, Object data) {
		super.fillContent(panel, data);
		TextView message = new TextView(panel.getContext());
		message.setText("Reset Directory Sort Order?");
		message.setTextColor(Color.BLACK);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(20));
		LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(scaleValue(13), scaleValue(26), scaleValue(13), 0);
		message.setLayoutParams(p);
		message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		panel.addView(message);
	}
	
	@Override 
	public void onYes() {
		// Here the base handler runs first and the reset follows, while the other confirmation
		// dialogs in this package call it last.
		super.onYes();
		DeviceDirectory dir = getEditedDevice(listener.page.setup).getDirectory();
		// Example: entries with ids 1, 2, 3 and orders 3, 1, 2 end up with orders 1, 2, 3, so
		// sorting by order then matches sorting by id.
		for(DirectoryEntry entry:dir.getEntries())
			entry.setOrder(entry.getId());
		// Re-sorting comes after the reset so the list shows the new order values; the device is
		// saved last.
		listener.page.sortChannels();
		getEditedDevice(listener.page.setup).save();
	}
}
