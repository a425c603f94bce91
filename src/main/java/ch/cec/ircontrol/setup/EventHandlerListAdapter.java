/*
 * Builds one row 60 units high per event handler for the Events page list. The sender sits at the
 * top left, the property at the top right, and the value below the sender, each as a single
 * ellipsized line. createView makes a new row view every time it is called.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.event.EventHandler;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

class EventHandlerListAdapter extends SelectableArrayAdapter<EventHandler> {
	final ControlSetupDialog dialog;
	EventHandlerListAdapter(ControlSetupDialog dialog,Context context, int resource) {
		super(context, resource);
		this.dialog=dialog;
	}
	@Override
	public View createView(int pos, ViewGroup parent) {
		EventHandler handler = getItem(pos);
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				DisplayScaler.scaleValue(60));
		layout.setLayoutParams(layoutParams);
		TextView widgetAttribute = new TextView(layout.getContext());
		// The sender uses the larger 18 text size; the property and value use 16.
		widgetAttribute.setText(handler.getSender());
		widgetAttribute.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		widgetAttribute.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.setMargins(DisplayScaler.scaleValue(6),DisplayScaler.scaleValue(3),DisplayScaler.scaleValue(6),0);					
		widgetAttribute.setLayoutParams(lp3);
		widgetAttribute.setLines(1);
		widgetAttribute.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(widgetAttribute);
		TextView detail1 = new TextView(layout.getContext());
		detail1.setText(handler.getProperty());
		detail1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		detail1.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(155),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A left margin of 315 puts the property in a right column that starts well past the
		// 200-wide sender column, which ends at 206.
		lp1.setMargins(DisplayScaler.scaleValue(315),DisplayScaler.scaleValue(3),DisplayScaler.scaleValue(6),0);					
		detail1.setLayoutParams(lp1);
		detail1.setLines(1);
		detail1.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(detail1);
		TextView detail2 = new TextView(layout.getContext());
		detail2.setText(handler.getValue());
		detail2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		detail2.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A top margin of 30 drops the value to the second line, under the sender.
		lp2.setMargins(DisplayScaler.scaleValue(6),DisplayScaler.scaleValue(30),DisplayScaler.scaleValue(6),0);					
		detail2.setLayoutParams(lp2);
		detail2.setLines(1);
		detail2.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(detail2);
		return layout;
	}

}
