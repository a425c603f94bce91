/*
 * A zap control used as a palette template: when it is enabled, showing its dialog also closes its
 * EnhancedControlsDialog, and when it is disabled, nothing happens.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.ZapControl;
import ch.cec.ircontrol.widget.DisplayScaler;

class ZapTemplate extends ZapControl {
    final EnhancedControlsDialog dialog;

	ZapTemplate(EnhancedControlsDialog screenEditorActivity$10, Context context, DisplayScaler scaler, ProgressTask progressTask) {
        super(context, scaler, progressTask);
        this.dialog = screenEditorActivity$10;
    }

    @Override // ch.cec.ircontrol.setup.controls.BaseControl
    protected void showDialog() {
        if (isEnabled()) {
            super.showDialog();
            // close() runs after the base dialog opens and removes the palette from the editor's
            // grid.
            this.dialog.close();
        }
    }
}
