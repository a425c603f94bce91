/*
 * Yes/no prompt for removing one event handler, worded from its property and value. On yes, the
 * panel's current selection is removed from the handler list and then from the control, after
 * which the base class handles the answer.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.widget.DisplayScaler;

class DeleteEventHandlerDialog extends YesNoDialog {
	final EventHandler handler;
	final
	ControlSetupDialog dialog;
	DeleteEventHandlerDialog(ControlSetupDialog dialog,Activity host,int x, int y, int width, int height,EventHandler handler) {
		super(host,x,y,width,height);
		this.dialog=dialog;
		this.handler=handler;
	}
	@Override
	public void fillContent(RelativeLayout host, Object arg) {
		super.fillContent(host, arg);
		TextView text = new TextView(host.getContext());
		// If the property or value is null, string concatenation shows it as "null" in the
		// question.
		text.setText("Delete "+ handler.getProperty()+" "+handler.getValue()+"?");
		text.setTextColor(Color.BLACK);
		text.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		RelativeLayout.LayoutParams textLayout=new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		textLayout.setMargins(DisplayScaler.scaleValue(13),
							  DisplayScaler.scaleValue(26),
							  DisplayScaler.scaleValue(13),
							  0);
		text.setLayoutParams(textLayout);
		text.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		host.addView(text);
	}
	@Override
	public void onYes() {
		EventHandler item = (EventHandler)dialog.eventPanel.getSelectedItem();
		dialog.eventAdapter.remove(item);
		dialog.control.removeEventHandler(item);
		super.onYes();
	}
	@Override
	public void close() {
		super.close();
	}
}
