/*
 * Builds one list row for each ActionEditor in a macro's action list. Each row is a RelativeLayout
 * of fixed height holding four single-line text fields in a two-by-two grid. The left column shows
 * the action's display name above the editor's label 0. The right column shows the action's
 * trigger above label 1. Most sizes and margins pass through DisplayScaler so rows keep their
 * proportions across screen sizes.
 */
package ch.cec.ircontrol.setup.dialogs;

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

/**
 * Adapter behind the actions list of a MacroDialog; that dialog fills it with one editor per
 * stored action, and the add, delete and record handlers change its contents.
 */
class ActionListAdapter extends SelectableArrayAdapter<ActionEditor> {

    final MacroDialog macroDialog;

    ActionListAdapter(MacroDialog macroDialog, Context context, int resourceId) {
        super(context, resourceId);
        this.macroDialog = macroDialog;
    }

    @Override
    public View createView(int position, ViewGroup parent) {

        ActionEditor item = getItem(position);
        Action action = item.getAction();

        RelativeLayout layout = new RelativeLayout(parent.getContext());
        AbsListView.LayoutParams params =
                new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DisplayScaler.scaleValue(60));
        layout.setLayoutParams(params);

        TextView tv = new TextView(layout.getContext());
        tv.setText(action.getDisplayName());
        // The unit is raw pixels, so the value already scaled by DisplayScaler is used as is and
        // the system's sp scaling is not applied on top.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        tv.setTextColor(Color.BLACK);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
        tv.setLayoutParams(lp);
        // One line with an end ellipsis keeps a long name from wrapping down into the second line,
        // which starts at top offset 30.
        tv.setLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(tv);

        TextView action0 = new TextView(layout.getContext());
        action0.setText(action.getTrigger());
        action0.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
        action0.setTextColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(250, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayScaler.scaleValue(213), DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(6), 0);
        action0.setLayoutParams(lp);
        action0.setLines(1);
        action0.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(action0);

        TextView line0 = new TextView(layout.getContext());
        // Label 0 sits under the name in the left column; DeleteActionDialog quotes this same
        // label in its question.
        line0.setText(item.getLabel(0));
        line0.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
        line0.setTextColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(200), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayScaler.scaleValue(6), DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(6), 0);
        line0.setLayoutParams(lp);
        line0.setLines(1);
        line0.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(line0);

        TextView line1 = new TextView(layout.getContext());
        // Label 1 goes under the trigger in the right column; at 166 wide it is narrower than the
        // 200-wide left fields.
        line1.setText(item.getLabel(1));
        line1.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(16));
        line1.setTextColor(Color.BLACK);
        lp = new RelativeLayout.LayoutParams(DisplayScaler.scaleValue(166), ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayScaler.scaleValue(213), DisplayScaler.scaleValue(30), DisplayScaler.scaleValue(6), 0);
        line1.setLayoutParams(lp);
        line1.setLines(1);
        line1.setEllipsize(TextUtils.TruncateAt.END);
        layout.addView(line1);

        return layout;
    }
}
