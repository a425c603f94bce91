/*
 * Lets callers read and replace a widget's text as a string.
 */
package ch.cec.ircontrol.widget;

public interface Textual {
  void setText(String s);
  String getText();
}
