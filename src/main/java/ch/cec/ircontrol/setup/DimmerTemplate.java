/*
 * A dimmer control used as a palette template. Once it is enabled, showing its dialog also closes
 * the EnhancedControlsDialog holding it; a disabled template ignores the call.
 */
package ch.cec.ircontrol.setup;

import android.content.Context;

import ch.cec.ircontrol.log.ProgressTask;
import ch.cec.ircontrol.setup.controls.DimmerControl;
import ch.cec.ircontrol.widget.DisplayScaler;

class DimmerTemplate extends DimmerControl {
    final EnhancedControlsDialog dialog;

	DimmerTemplate(EnhancedControlsDialog screenEditorActivity$10, Context context, DisplayScaler scaler, ProgressTask progressTask) {
        super(context, scaler, progressTask);
        this.dialog = screenEditorActivity$10;
    }

    @Override // ch.cec.ircontrol.setup.controls.BaseControl
    protected void showDialog() {
        if (isEnabled()) {
            super.showDialog();
            // The palette is removed from the editor's grid only after the base dialog has been
            // shown.
            this.dialog.close();
        }
    }
}
