/*
 * Callback that takes one message of any type through receive.
 */
package ch.cec.ircontrol.log;

public interface Receiver {
  void receive(Object msg);
}
