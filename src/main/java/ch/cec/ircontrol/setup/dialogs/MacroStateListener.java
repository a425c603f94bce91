/*
 * Reacts to validity changes of the macro form. It enables the OK button only while the form is
 * valid and controls whether the record button may be used.
 */
package ch.cec.ircontrol.setup.dialogs;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;
import ch.cec.ircontrol.setup.MacroRecorder;

class MacroStateListener implements FormBuilder.OnChangeListener {

    final MacroDialog macroDialog;

    MacroStateListener(MacroDialog macroDialog) {

        this.macroDialog = macroDialog;
    }

    @Override
    public void onChange(Validatable sender, boolean isValid) {

        macroDialog.getOkButton().setEnabled(isValid);

        // The listener is attached in fillContent before recordButton is created, so early events
        // find it null.
        if (macroDialog.recordButton != null) {

            // Example: with a valid form, the button is enabled when the recorder is idle (to
            // start) or is recording this macro (to stop). A recording of another macro, or an
            // invalid form, disables it.
            if (isValid && (MacroRecorder.getInstance().isRecordingMacro(macroDialog.macro) || !MacroRecorder.getInstance().isRecording())) {
                macroDialog.recordButton.setEnabled(true);
            } else {
                macroDialog.recordButton.setEnabled(false);
            }
        }
    }
}
