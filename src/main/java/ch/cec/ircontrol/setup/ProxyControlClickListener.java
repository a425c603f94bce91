/*
 * Forwards a debounced click on a control to the dialog's screen. The clicked view must be a
 * BaseControl, or the cast throws a ClassCastException.
 */
package ch.cec.ircontrol.setup;

import android.view.View;

import ch.cec.ircontrol.controls.DebouncedClickListener;
import ch.cec.ircontrol.setup.controls.BaseControl;

class ProxyControlClickListener extends DebouncedClickListener {
   final PredefinedLayoutsDialog dialog;

   ProxyControlClickListener(PredefinedLayoutsDialog this$0) {
      this.dialog = this$0;
   }

   @Override
   public void onSingleClick(View v) {
      // The screen, not this listener, decides what a control click does.
      this.dialog.screen.onControlClicked((BaseControl)v);
   }
}
