package ch.cec.ircontrol.setup;

import ch.cec.ircontrol.controls.FormBuilder;
import ch.cec.ircontrol.controls.Validatable;

class ScreenEditorActivity$11$2 implements FormBuilder.OnChangeListener {
   final ScreenEditorActivity$11 dialog;

   ScreenEditorActivity$11$2(ScreenEditorActivity$11 this$0) {
      this.dialog = this$0;
   }

   /**
    * Mirrors the form's validation state onto the dialog's OK button.
    */
   @Override
   public void updateOkButton(Validatable source, boolean enabled) {
      this.dialog.getOkButton().setEnabled(enabled);
   }
}
