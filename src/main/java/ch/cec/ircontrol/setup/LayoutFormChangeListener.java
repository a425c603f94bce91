/*
 * Mirrors form validity onto the dialog's OK button: every change enables or disables the button
 * according to the flag passed in.
 */
package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class LayoutFormChangeListener implements FormBuilder.OnChangeListener {
   final PredefinedLayoutsDialog dialog;

   LayoutFormChangeListener(PredefinedLayoutsDialog this$0) {
      this.dialog = this$0;
   }

   @Override
   public void onChange(Validatable source, boolean enabled) {
      // The source is ignored; only the enabled flag decides the button state.
      this.dialog.getOkButton().setEnabled(enabled);
   }
}
