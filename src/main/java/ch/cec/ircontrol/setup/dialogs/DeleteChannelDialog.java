/*
 * Confirms deletion of one directory entry of the edited device. On yes, it removes the entry from
 * the page's channel list and from the device directory, using the page and list panel carried by
 * the opening listener.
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

import ch.cec.ircontrol.device.DeviceDirectory.DirectoryEntry;
import ch.cec.ircontrol.setup.YesNoDialog;

class DeleteChannelDialog extends YesNoDialog{
	/**
	 * The listener supplies both the page, for the adapter and setup, and the list panel whose
	 * onConfirm runs after removal.
	 */
	final DeleteChannelListener listener;
	final DirectoryEntry channel;
	DeleteChannelDialog(DeleteChannelListener listener, Activity context, int width, int height, int maxW, int maxH, DirectoryEntry channel) {
		super(context, width, height, maxW, maxH);
		this.listener=listener;
		this.channel=channel;
	}
	@Override public void fillContent(RelativeLayout panel, Object data) {
		super.fillContent(panel, data);
		TextView message = new TextView(panel.getContext());
		message.setText("Delete Channel "+channel.getName()+"?");
		message.setTextColor(Color.BLACK);
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
		// The message spans the panel width with 13 scaled side margins and centered text, so a
		// long channel name wraps inside the dialog.
		LayoutParams p=new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(scaleValue(13), scaleValue(26), scaleValue(13), 0);
		message.setLayoutParams(p);
		message.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		panel.addView(message);
	}
	/**
	 * The entry is removed from the adapter and the directory, and onConfirm then renumbers the remaining rows by
	 * the current sort mode. The device is saved after that, and the base handler runs last.
	 */
	@Override 
	public void onYes() {
		// The entry is dropped from both the visible adapter and the device directory. If only one
		// were changed, the list and the directory would disagree.
		listener.page.channelAdapter.remove(channel);
		getEditedDevice(listener.page.setup).getDirectory().removeEntry(channel);
		listener.panel.onConfirm();
    	getEditedDevice(listener.page.setup).save();
		super.onYes();
	}
}
