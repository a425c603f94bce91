/*
 * Main dialog for creating or editing a macro and its ordered list of actions. fillContent wraps
 * the macro in a MacroListEditor, binds its fields to a form, fills an ActionsPanel from the
 * macro's actions, and wires the add, edit, delete and record buttons to helper listeners. The
 * helpers and sub-dialogs reach back through the package-private fields macroEditor,
 * actionsSection, actionAdapter and recordButton. These fields are set only in fillContent, so
 * they are null until the dialog is shown. Confirm commits the macro editor and then notifies the
 * owning MacroEditor.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.action.ActionEditor;
import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.IconView;
import ch.cec.ircontrol.macro.Macro;
import ch.cec.ircontrol.macro.MacroListEditor;
import ch.cec.ircontrol.setup.DialogView;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.setup.SetupMode;
import ch.cec.ircontrol.setup.controls.SelectableArrayAdapter;
import ch.cec.ircontrol.widget.DisplayScaler;

class MacroDialog extends DialogView {

    final Macro macro;
    final MacroEditor editor;
    /**
     * Used for sub-dialogs and for the recorder's stop button. The constructor stores its last
     * argument here, not the activity passed to the superclass.
     */
    final Activity activity;
    /**
     * The macro's action list is kept in step with actionAdapter by every add, delete and record
     * path.
     */
    MacroListEditor macroEditor;
    ListPanel actionsSection;
    SelectableArrayAdapter<ActionEditor> actionAdapter;
    IconView recordButton;

    MacroDialog(MacroEditor editor, Activity activity, int offsetX, int offsetY, int width, int height, Macro macro, Activity act) {
        super(activity, offsetX, offsetY, width, height);
        this.editor = editor;
        this.macro = macro;
        this.activity = act;
    }

    @Override
    public String getHelpUrl(String localeCode) {

        if ("de".equals(localeCode)) {
            return "http://docs.example/handbuch/macros/";
        } else {
            return "http://docs.example/manual/macros/";
        }
    }

    @Override
    public void onConfirm() {

        // The macro is committed before the owner's onDismiss runs.
        macroEditor.onConfirm();
        editor.onDismiss();
        super.onConfirm();
    }

    @Override
    public void fillContent(RelativeLayout contentLayout, Object param) {

        macroEditor = macro.createWrapper();

        FormBuilder fb = new FormBuilder(contentLayout);
        fb.setTopOffset(DisplayScaler.scaleValue(13));
        fb.setColumnWidths(new int[]{DisplayScaler.scaleValue(100), DisplayScaler.scaleValue(265)});

        fb.setValidatable(macroEditor);

        // This is attached before recordButton exists, which is why MacroStateListener checks it
        // for null.
        fb.setOnChangeListener(new MacroStateListener(this));

        macroEditor.bind(fb);
        // The edit state comes from macro.getController; MacroEditor.show reads the same value to
        // pick the dialog title.
        macroEditor.setEditState(macro.getController());

        // In edit mode macroEditor.populate is called right after the edit state is set.
        if (macro.getController() == SetupMode.edit) {
            macroEditor.populate();
        }

        actionsSection = new ActionsPanel(this,"Actions");
        actionAdapter = new ActionListAdapter(this, contentLayout.getContext(), R.layout.listitem);


        // The panel starts 65 scaled units down, below the macro's own form rows.
        actionsSection.attachTo(contentLayout, DisplayScaler.scaleValue(13), DisplayScaler.scaleValue(65), DisplayScaler.scaleValue(465), -1, true);
        actionsSection.setAdapter(actionAdapter);

        Action[] array = macroEditor.getMacros();

        ActionEditor[] actions = new ActionEditor[array.length];

        // Each stored action gets its own editor, keeping the macro's order, so the list rows can
        // show labels.
        for(int i = 0; i < array.length; i++){
            actions[i] = array[i].createEditor();
        }

        actionAdapter.addAll(actions);

        actionsSection.getAddButton().setOnClickListener(new AddClickListener(this));
        actionsSection.getEditButton().setOnClickListener(new EditClickListener(this));
        actionsSection.getDeleteButton().setOnClickListener(new DeleteClickListener(this));
        // Only add, edit and delete are used here. INVISIBLE hides Save but keeps its space in the
        // header.
        actionsSection.getSaveButton().setVisibility(View.INVISIBLE);

        recordButton = new IconView(actionsSection.getHeader().getContext());
        // The stop icon shows only while the recorder is recording this same macro; otherwise the
        // record icon shows.
        if(MacroRecorder.getInstance().isRecording() && MacroRecorder.getInstance().isRecordingMacro(macro)) {
            recordButton.setBackgroundResource(R.drawable.rec_stop);
        } else {
            recordButton.setBackgroundResource(R.drawable.rec_on);
        }


        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                DisplayScaler.scaleValue(40), DisplayScaler.scaleValue(40));

        params.setMargins(0, DisplayScaler.scaleValue(3), DisplayScaler.scaleValue(253), 0);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        recordButton.setLayoutParams(params);
        // The button starts disabled. MacroStateListener enables it once the form is valid and the
        // recorder is idle or is recording this macro.
        recordButton.setEnabled(false);


        actionsSection.getHeader().addView(recordButton);
        recordButton.setOnClickListener(new RecordClickListener(this));

        fb.refresh();
    }

    void showDeleteDialog(Action action) {

        DialogView dlg = new DeleteActionDialog(this, activity,
                DisplayScaler.scaleValue(600),
                DisplayScaler.scaleValue(145),
                DisplayScaler.scaleValue(400),
                DisplayScaler.scaleValue(265),
                action);

        dlg.showDialog();
    }

    public void addAction() {

        DialogView dlg = new AddActionDialog(this, activity,
                DisplayScaler.scaleValue(200),
                DisplayScaler.scaleValue(80),
                DisplayScaler.scaleValue(500),
                DisplayScaler.scaleValue(600));

        dlg.showDialog();
        dlg.setTitle("Add Action");
    }
    public void editAction(ActionEditor item) {
        DialogView dlg = new EditActionDialog(this, activity,
                DisplayScaler.scaleValue(200),
                DisplayScaler.scaleValue(100),
                DisplayScaler.scaleValue(500),
                DisplayScaler.scaleValue(600));

        // showAsDialog hands item to EditActionDialog.fillContent as its param.
        dlg.showAsDialog(item);
        dlg.setTitle("Edit Action");
    }


    @Override
    public void close() {

        super.close();
    }
}
