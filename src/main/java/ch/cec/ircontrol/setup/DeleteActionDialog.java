/*
 * Yes/no prompt for removing one action. The question names the action and the first label of a
 * fresh editor for it. On yes, the selected row is read from the action panel again and removed
 * from both the list adapter and the control before the base class handles the answer.
 */
package ch.cec.ircontrol.setup;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.widget.DisplayScaler;

class DeleteActionDialog extends YesNoDialog {
	final Action action;
	final
	ControlSetupDialog dialog;
	DeleteActionDialog(ControlSetupDialog dialog,Activity host,int x, int y, int width, int height,Action action) {
		super(host,x,y,width,height);
		this.dialog=dialog;
		this.action=action;
	}
	@Override
	public void fillContent(RelativeLayout host, Object arg) {
		super.fillContent(host, arg);
		TextView text = new TextView(host.getContext());
		// A new editor is created only to read label 0, the same detail text that the list row
		// shows in its lower left.
		text.setText("Delete "+ action.getDisplayName()+" "+action.createEditor().getLabel(0)+"?");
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
		// The row to remove comes from the panel's current selection, not from the action field.
		ActionEditor item = (ActionEditor)dialog.page.actionPanel.getSelectedItem();
		dialog.page.actionAdapter.remove(item);
		dialog.control.removeAction(item.getAction());
		super.onYes();
	}
	@Override
	public void close() {
		super.close();
	}
}
