/*
 * A progress-bar control acting as a palette template. While it is enabled, showing its dialog
 * also closes the EnhancedControlsDialog that created it; while it is disabled, nothing happens.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.ProgressBarControl;
import ch.cec.ircontrol.widget.DisplayScaler;

class ProgressBarTemplate extends ProgressBarControl {
    final EnhancedControlsDialog dialog;

	ProgressBarTemplate(EnhancedControlsDialog screenEditorActivity$10, Context context, DisplayScaler scaler, ProgressTask progressTask) {
        super(context, scaler, progressTask);
        this.dialog = screenEditorActivity$10;
    }

    @Override // ch.cec.ircontrol.setup.controls.BaseControl
    protected void showDialog() {
        if (isEnabled()) {
            super.showDialog();
            // close() follows the base dialog, so the palette leaves the editor's grid once the
            // control's own dialog is up.
            this.dialog.close();
        }
    }
}
