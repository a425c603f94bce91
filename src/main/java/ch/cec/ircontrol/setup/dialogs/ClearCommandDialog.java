/*
 * Asks the user to confirm resetting one command slot; on yes, the slot's command is set to null
 * and the adapter of the opening listener redraws the list.
 */
package ch.cec.ircontrol.setup.dialogs;

import static ch.cec.ircontrol.widget.DisplayScaler.scaleValue;
import static ch.cec.ircontrol.widget.DisplayScaler.toScaledFloat;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.setup.dialogs.CommandSetup.Slot;

/**
 * The Dialog, which confirms the reset of a
 * Command 
 *
 */
class ClearCommandDialog extends YesNoDialog{
	/**
	 * Through the listener the dialog reaches the adapter that shows the slots, which must be
	 * refreshed after the reset.
	 */
	final ClearCommandListener listener;
	final Slot slot;
	
	ClearCommandDialog(ClearCommandListener listener, Activity context, 
			int width, int height, int maxW, int maxH, Slot slot
			) {
		super(context, width, height, maxW, maxH);
		this.listener=listener;
		this.slot=slot;
	}
	@Override public void fillContent(RelativeLayout panel, Object data) {
		super.fillContent(panel, data);
		TextView message = new TextView(panel.getContext());
		message.setText("Reset command "+slot.key+"?");
		message.setTextColor(Color.BLACK);
		// Text size and top margin go through the display scaler, so the message keeps its place
		// relative to the scaled dialog size.
		message.setTextSize(TypedValue.COMPLEX_UNIT_PX, toScaledFloat(18));
		LayoutParams p=new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		p.setMargins(0, scaleValue(60), 0, 0);
		p.addRule(RelativeLayout.CENTER_HORIZONTAL);
		message.setLayoutParams(p);
		panel.addView(message);
	}
	@Override public void onYes() {
		// Clearing the command keeps the slot itself in the list; notifyDataSetChanged makes the
		// list show the empty slot before the base handler runs.
		slot.setCommand(null);
		listener.adapter.notifyDataSetChanged();
		super.onYes();
	}
}
