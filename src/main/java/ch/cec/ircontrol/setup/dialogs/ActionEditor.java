/*
 * Shows a dialog that edits the action bound to a command slot. The form shows the slot's key
 * read-only and a combo box of action types. Picking a type creates or reuses an Action and
 * rebuilds a nested layout holding that action's own editor panel. On confirm, the panel commits
 * its fields, the action is stored back into the slot, and the onAccept hook runs. The fields
 * action, actionPanel and actionLayout carry state from the selection listener to onConfirm, so OK
 * needs a type to have been selected first.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionType;
import ch.cec.ircontrol.controls.ComboBox;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;
import ch.cec.ircontrol.setup.DialogActivity;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.widget.DisplayScaler;

public class ActionEditor {

    private Activity activity;
    /**
     * Action being edited: filled from the slot when content is built, and replaced whenever a
     * different type is selected.
     */
    private Action action;
    /**
     * Editor panel of the current action; it stays null until the selection listener has run once,
     * and onConfirm calls it.
     */
    private ch.cec.ircontrol.action.ActionEditor actionPanel;
    /**
     * Container of the current action panel, kept so the next type change can remove it before
     * adding a new one.
     */
    private RelativeLayout actionLayout;

    public ActionEditor(Activity myparent, final CommandSetup.Slot slot)
    {
        activity = myparent;
        DialogView dialog = new DialogView(myparent,
                DisplayScaler.scaleValue(200), DisplayScaler.scaleValue(80),
                DisplayScaler.scaleValue(500), DisplayScaler.scaleValue(650))
        {
            @Override
            public void onConfirm() {
                // The panel commits into the action before the slot receives it, so the slot gets
                // the edited values.
                actionPanel.onConfirm();
                slot.setCommand(action);
                onAccept();
                super.onConfirm();
            }

            @Override
            public void fillContent(final RelativeLayout layout, Object parent) {
                action = slot.getCommand();
                FormBuilder buildform = new FormBuilder(layout, 3);
                buildform.setTopOffset(DisplayScaler.scaleValue(20));
                // Scaled widths 133/266/6, the same as the nested action form uses, so both forms
                // line up in one column grid.
                int[] columnwidths = new int[]{DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(266), DisplayScaler.scaleValue(6)};
                buildform.setColumnWidths(columnwidths);
                buildform.addLabel("Code");
                EditText textbox = buildform.addTextInput(slot.getKey());
                // The slot key is shown for reference only and cannot be changed here.
                textbox.setEnabled(false);
                buildform.newRow();
                buildform.addLabel("Action Type");
                ComboBox actiontype = buildform.addSlider();
                buildform.setFieldBackground(actiontype, true);
                buildform.newRow();
                actiontype.setInput(ActionType.getAvailableTypes());
                actiontype.addSelectionListener(new ComboBox.SelectionListener() {
                    @Override
                    public void onSelectionChanged(Object selectedobject, int selectionId) {
                        ActionType type = (ActionType) selectedobject;
                        try {
                            // Three cases: no action yet gives a fresh instance of the chosen
                            // type; the current action's type equals the choice gives back the
                            // slot's stored command; any other type gives a fresh instance. For
                            // example, the preselection at the end of fillContent picks the stored
                            // action's own type, so the stored command is edited rather than
                            // replaced.
                            if (action == null)
                                action = (Action) type.getActionClass().newInstance();
                            else
                            {  ActionType oldtype = ActionType.fromClass(action.getClass());
                                if (oldtype != null && oldtype.equals(type))
                                    action = slot.getCommand();
                                else
                                    action = (Action) type.getActionClass().newInstance();
                            }
                            // Removing the previous panel first keeps only one action editor on
                            // screen after repeated type changes.
                            if (actionLayout != null) {
                                actionLayout.setVisibility(View.GONE);
                                layout.removeView(actionLayout);
                            }
                            actionLayout = new RelativeLayout(layout.getContext());
                            layout.addView(actionLayout);
                            actionPanel = action.createEditor();
                            FormBuilder buildform = new FormBuilder(actionLayout, 3);
                            int[] columnwidths = new int[]{DisplayScaler.scaleValue(133), DisplayScaler.scaleValue(266), DisplayScaler.scaleValue(6)};
                            buildform.setColumnWidths(columnwidths);
                            // Offset 120 places the action fields below the Code and Action Type
                            // rows, which start at offset 20.
                            buildform.setTopOffset(DisplayScaler.scaleValue(120));
                            actionPanel.bind(buildform);
                            ComboBox trigger = actionPanel.getTrigger();
                            buildform.setFieldBackground(trigger, false);
                            // The action's trigger field is shown but locked in this dialog.
                            trigger.setEnabled(false);
                            actionPanel.populate();
                            // OK follows the validity of the action panel, so invalid input cannot
                            // be confirmed.
                            buildform.setOnChangeListener(new FormBuilder.OnChangeListener() {
                                @Override
                                public void onChange(Validatable validatable, boolean isvalid) {
                                    getOkButton().setEnabled(isvalid);
                                }
                            });
                            buildform.addValidatable(actionPanel);
                            buildform.refresh();
                        } catch (Exception e) {
                            Log.logErrorWithCause("Error while creating Action", LogCategory.ACTION, e);
                        }
                    }
                });
                // A slot with no action gets no preselected type, so no action panel exists until
                // the user picks one.
                if (action != null && action.getTypeName() != null) {
                    actiontype.setSelectedItem(ActionType.fromClass(action.getClass()));
                }
            }

        };
        DialogActivity.show(dialog, slot);
    }

    /**
     * Hook that runs after the slot holds the new action; it does nothing here and is meant to be
     * overridden.
     */
    public void onAccept() {

    }
}
