/*
 * Turns each ActionEditor in the actions list into a row 60 units high that holds four single-line
 * texts in a two-by-two grid. The top line shows the action's display name and its trigger. The
 * bottom line shows the editor's first two detail labels. createView builds a new row for the item
 * at the given position every time it is called.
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

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

class ActionListAdapter extends SelectableArrayAdapter<ActionEditor> {
	final ControlSetupDialog dialog;
	ActionListAdapter(ControlSetupDialog dialog,Context context, int resource) {
		super(context, resource);
		this.dialog=dialog;
	}
	@Override
	public View createView(int pos, ViewGroup parent) {
		// The row text comes from two sources: the Action supplies the name and trigger, and its
		// editor supplies the detail labels at indexes 0 and 1.
		ActionEditor editor = getItem(pos);
		Action action = editor.getAction();
		RelativeLayout layout = new RelativeLayout(parent.getContext());
		// The row is 60 units high (scaled), which fits two text lines placed at top margins 3 and
		// 30.
		AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
				DisplayScaler.scaleValue(60));
		layout.setLayoutParams(layoutParams);
		TextView actionName = new TextView(layout.getContext());
		actionName.setText(action.getDisplayName());
		actionName.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
		actionName.setTextColor(Color.BLACK);
		// The left column is 200 wide and starts 6 in, so it ends at 206. The right column starts
		// at 215, which leaves a 9-unit gap between the name and the trigger.
		RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		lp3.setMargins(DisplayScaler.scaleValue(6),DisplayScaler.scaleValue(3),DisplayScaler.scaleValue(6),0);					
		actionName.setLayoutParams(lp3);
		// One line with an end ellipsis keeps a long name from wrapping into the second line at
		// top margin 30.
		actionName.setLines(1);
		actionName.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(actionName);
		TextView trigger = new TextView(layout.getContext());
		trigger.setText(action.getTrigger());
		trigger.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		trigger.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(155),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The same top margin of 3 as the name puts the trigger on the first line, in the right
		// column.
		lp1.setMargins(DisplayScaler.scaleValue(215),DisplayScaler.scaleValue(3),DisplayScaler.scaleValue(6),0);					
		trigger.setLayoutParams(lp1);
		trigger.setLines(1);
		trigger.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(trigger);
		TextView detail1 = new TextView(layout.getContext());
		detail1.setText(editor.getLabel(0));
		detail1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		detail1.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		// A top margin of 30 drops the first detail label to the second line, under the name.
		lp2.setMargins(DisplayScaler.scaleValue(6),DisplayScaler.scaleValue(30),DisplayScaler.scaleValue(6),0);					
		detail1.setLayoutParams(lp2);
		detail1.setLines(1);
		detail1.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(detail1);
		TextView detail2 = new TextView(layout.getContext());
		detail2.setText(editor.getLabel(1));
		detail2.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
		detail2.setTextColor(Color.BLACK);
		RelativeLayout.LayoutParams lp4 = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(155),
										 RelativeLayout.LayoutParams.WRAP_CONTENT);
		// The second detail label sits in the lower right: the right column's 215 left margin
		// combined with the second line's 30 top margin.
		lp4.setMargins(DisplayScaler.scaleValue(215),DisplayScaler.scaleValue(30),DisplayScaler.scaleValue(6),0);					
		detail2.setLayoutParams(lp4);
		detail2.setLines(1);
		detail2.setEllipsize(TextUtils.TruncateAt.END);
		layout.addView(detail2);
		return layout;
	}

}
