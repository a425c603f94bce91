/*
 * Yes/no dialog that confirms removing one action from the macro. The question names the action's
 * display name and its editor's label 0. On yes, the panel's selected entry is removed from both
 * the list adapter and the macro editor.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.setup.YesNoDialog;
import ch.cec.ircontrol.widget.DisplayScaler;

class DeleteActionDialog extends YesNoDialog {

    final MacroDialog macroDialog;
    final Action action;

    DeleteActionDialog(MacroDialog macroDialog, Activity activity, int offsetX, int offsetY, int width, int height, Action action) {
        super(activity, offsetX, offsetY, width, height);
        this.macroDialog = macroDialog;
        this.action = action;
    }

    @Override
    public void fillContent(RelativeLayout contentLayout, Object param) {
        super.fillContent(contentLayout, param);

        setTitle("Delete Action");

        TextView tv = new TextView(contentLayout.getContext());
        // A fresh editor is created only to read label 0, the same text the list row shows under
        // the name.
        tv.setText("Delete " + action.getDisplayName() + " " + action.createEditor().getLabel(0) + "?");
        tv.setTextColor(Color.BLACK);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, DisplayScaler.toScaledFloat(18));
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(26), DisplayScaler.scaleValue(13), 0);
        tv.setLayoutParams(lp);
        tv.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        contentLayout.addView(tv);
    }

    @Override
    public void onYes() {
        super.onYes();

        // This removes the panel's currently selected entry, not the action passed to the
        // constructor. The two match because DeleteClickListener builds this dialog from that same
        // selection. Removing from both lists keeps the adapter and the macro editor in step.
        ActionEditor item = (ActionEditor) macroDialog.actionsSection.getSelectedItem();
        macroDialog.actionAdapter.remove(item);
        macroDialog.macroEditor.removeMacro(item.getAction());
    }
}
