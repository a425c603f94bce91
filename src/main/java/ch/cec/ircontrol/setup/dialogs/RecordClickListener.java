/*
 * Toggles macro recording from the record button. When the recorder is idle, it starts recording
 * into this macro, switches to the stop icon, shows the recorder's stop button, commits the macro
 * editor and closes the dialog. When the recorder is recording this macro, it appends the recorded
 * actions to both the list and the macro editor, then stops and restores the record icon. While
 * another macro is being recorded, a click does nothing.
 */
package ch.cec.ircontrol.setup.dialogs;

import android.view.View;

import ch.cec.ircontrol.R;
import ch.cec.ircontrol.action.Action;
import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.MacroRecorder;
import ch.cec.ircontrol.setup.SetupMode;

class RecordClickListener extends DebouncedClickListener {
    private final MacroDialog macroDialog;

    RecordClickListener(MacroDialog macroDialog) {
        super();
        this.macroDialog = macroDialog;
    }

    @Override
    public void onSingleClick(View view) {

        MacroRecorder recorder = MacroRecorder.getInstance();

        if (!recorder.isRecording()) {

            recorder.start(macroDialog.macro);
            macroDialog.recordButton.setBackgroundResource(R.drawable.rec_stop);
            recorder.showStopButton(macroDialog.activity);

            // the result of this check is not used; the macro is confirmed in every state
            SetupMode.create.equals(macroDialog.macroEditor.getEditState());
            // The current macro settings are committed before the dialog closes.
            macroDialog.macroEditor.onConfirm();

            macroDialog.close();

        } else if (recorder.isRecordingMacro(macroDialog.macro)) {

            // Recorded actions are appended after the existing ones, in the order the recorder
            // returns them, to both lists so they stay in step.
            Action[] actions = recorder.getRecordedActions();

            for (Action action : actions) {

                macroDialog.actionAdapter.add(action.createEditor());
                macroDialog.macroEditor.addMacro(action);
            }

            // The recorder is stopped only after its actions have been copied out.
            recorder.stop();
            macroDialog.recordButton.setBackgroundResource(R.drawable.rec_on);
            recorder.hideStopButton(macroDialog.activity);
        }
    }
}
