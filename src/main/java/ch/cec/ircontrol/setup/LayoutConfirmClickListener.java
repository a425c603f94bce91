package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

/**
 * Sends clicks on the layout dialog's OK button to that dialog's onConfirm.
 */
class LayoutConfirmClickListener extends DebouncedClickListener {
   final PredefinedLayoutsDialog dialog;

   LayoutConfirmClickListener(PredefinedLayoutsDialog this$0) {
      this.dialog = this$0;
   }

   /**
    * Debounced, so rapid repeated taps trigger onConfirm only once.
    */
   @Override
   public void onSingleClick(View v) {
      this.dialog.onConfirm();
   }
}
