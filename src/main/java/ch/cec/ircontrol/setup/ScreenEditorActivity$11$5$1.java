package ch.cec.ircontrol.setup;

/**
 * Adds no behaviour of its own; it only keeps a reference to the enclosing panel.
 */
class ScreenEditorActivity$11$5$1 extends SelectionPanel {
   final ScreenEditorActivity$11$5 parent;

   ScreenEditorActivity$11$5$1(ScreenEditorActivity$11$5 this$0, String text) {
      super(text);
      this.parent = this$0;
   }
}
