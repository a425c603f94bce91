/*
 * Dialog for changing an existing action of the macro. fillContent receives the row's ActionEditor
 * as param. It shows the action type in a disabled text field, then binds and populates the editor
 * below it with the trigger locked. Confirm commits the editor in place and only asks the adapter
 * to redraw, because no entry is added or removed.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

class EditActionDialog extends DialogView {

    private Action action;
    private ActionEditor actionItem;
    final MacroDialog macroDialog;

    EditActionDialog(MacroDialog macroDialog, Activity activity, int offsetX, int offsetY, int width, int height) {
        super(activity, offsetX, offsetY, width, height);
        this.macroDialog = macroDialog;
    }

    @Override
    public void onConfirm() {
        actionItem.onConfirm();
        // The row's text is read from the same editor, so a redraw is enough to show the new
        // labels.
        macroDialog.actionAdapter.notifyDataSetChanged();
        super.onConfirm();

    }

    @Override
    public void fillContent(RelativeLayout contentLayout, Object param) {

        // param is the editor passed by MacroDialog.editAction through showAsDialog.
        actionItem = (ActionEditor)param;
        action = actionItem.getAction();

        FormBuilder fb = new FormBuilder(contentLayout, 3);

        fb.setColumnWidths(new int[]{
                DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(266),
                DisplayScaler.scaleValue(6)});

        fb.setTopOffset(DisplayScaler.scaleValue(13));
        fb.addLabel("Action Type");

        EditText text = fb.addTextInput("");
        text.setText(action.getDisplayName());
        text.setEnabled(false);

        fb.newRow();

        actionItem.bind(fb);

        ComboBox trigger = actionItem.getTrigger();
        fb.setFieldBackground(trigger, false);
        trigger.setEnabled(false);

        actionItem.populate();
        // OK starts enabled because no change listener is attached to this form to switch it on or
        // off.
        getOkButton().setEnabled(true);

    }
}
