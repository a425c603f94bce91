/*
 * Lets a popup owner report visibility and index, and be reset.
 */
package ch.cec.ircontrol.widget;

public interface PopupHost {
  boolean isShowing();
  int getIndex();
  void reset();
}
