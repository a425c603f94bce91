/*
 * Lets callers read and set a widget's value as a string.
 */
package ch.cec.ircontrol.widget;

public interface ValueHolder {
  void setValue(String value);
  String getValue();
}
