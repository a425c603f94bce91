package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;

class ScreenEditorActivity$11$3 extends DebouncedClickListener {
   final ScreenEditorActivity$11 dialog;

   ScreenEditorActivity$11$3(ScreenEditorActivity$11 this$0) {
      this.dialog = this$0;
   }

   /**
    * Debounced, so rapid repeated taps trigger onButtonClicked only once.
    */
   @Override
   public void onSingleClick(View v) {
      this.dialog.onButtonClicked();
   }
}
