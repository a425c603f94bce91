package ch.cec.ircontrol.setup;

/**
 * Adds no behaviour of its own; it only keeps a reference to the enclosing dialog.
 */
class MatchingControlsPanel extends SelectionPanel {
   /**
    * Set once in the constructor and never read inside this class.
    */
   final DialogView parent;

   MatchingControlsPanel(DialogView this$0, String text) {
      super(text);
      this.parent = this$0;
   }
}
