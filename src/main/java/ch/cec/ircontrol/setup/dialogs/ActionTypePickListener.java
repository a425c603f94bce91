/*
 * Rebuilds the add-action form each time a type is picked in the action-type combo box. It creates
 * an instance of the chosen action class, swaps in a fresh container, and binds that action's
 * editor to a new form inside it. It stores the action, container and editor back into
 * AddActionDialog, whose onConfirm reads them later. Form validity is routed to the dialog's OK
 * button through ActionStateListener.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.widget.DisplayScaler;

class ActionTypePickListener implements ComboBox.SelectionListener {

    final AddActionDialog addDialog;
    final RelativeLayout layout;

    ActionTypePickListener(AddActionDialog addDialog, RelativeLayout layout) {

        this.addDialog = addDialog;
        this.layout = layout;
    }

    @Override
    public void onSelectionChanged(Object selected, int selectedIndex) {

        ActionType actionType = (ActionType) selected;

        try {
            // The action class needs a public no-argument constructor. If creating it throws, the
            // catch below only logs the error, and the previous form stays because nothing after
            // this line has run.
            addDialog.action = (Action) actionType.getActionClass().newInstance();

            // The container is null on the first pick; on later picks the old type's form is
            // removed so only one type's fields are shown.
            if (addDialog.actionContainer != null) {
                addDialog.actionContainer.setVisibility(View.GONE);
                layout.removeView(addDialog.actionContainer);
            }

            addDialog.actionContainer = new RelativeLayout(layout.getContext());
            layout.addView(addDialog.actionContainer);

            addDialog.actionItem = addDialog.action.createEditor();
            addDialog.actionItem.setEditState(SetupMode.create);

            FormBuilder fb = new FormBuilder(addDialog.actionContainer, 3);
            fb.setColumnWidths(new int[]{
                    DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(266), DisplayScaler.scaleValue(6)});

            // The top offset of 60 keeps the new form below the Action Type row, which fillContent
            // placed at offset 13.
            fb.setTopOffset(DisplayScaler.scaleValue(60));

            addDialog.actionItem.bind(fb);

            ComboBox trigger = addDialog.actionItem.getTrigger();
            fb.setFieldBackground(trigger, false);
            // The trigger is shown but locked while the action is being added.
            trigger.setEnabled(false);

            addDialog.actionItem.populate();

            // The listener is set before the validatable, so validity changes from this form reach
            // the dialog's OK button.
            fb.setOnChangeListener(new ActionStateListener(this));
            fb.setValidatable(addDialog.actionItem);

            fb.refresh();

        } catch (Exception e) {

            Log.logErrorWithCause("Error while creating Action", LogCategory.ACTION, e);
        }
    }
}
