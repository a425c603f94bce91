/*
 * Counts outstanding work and calls a single listener when the count drops to zero or below. It
 * also collects widgets, forwarding each one up its parent chain, and holds cancel and running
 * flags that callers set and poll.
 */
package ch.cec.ircontrol.log;

import ch.cec.ircontrol.widget.ViewLinkWidget;

import java.util.ArrayList;

public class ProgressTask {
  public enum Mode {
    MAIN, THREAD
  }

  private final Mode mode;
  private ProgressTask parent;
  private Callback listener;
  private ArrayList<ViewLinkWidget> widgets = new ArrayList<ViewLinkWidget>();
  private boolean cancelled = false;
  private boolean running = true;

  public interface Callback {
    void onFinished();
  }

  /**
   * Raised by increment and lowered by decrement, both under the object's lock; it may go
   * negative.
   */
  private int pending = 0;;

  public ProgressTask() {
    this(Mode.THREAD);
  }

  public ProgressTask(Mode mode) {
    this.mode = mode;
  }

  public ProgressTask(ProgressTask parent) {
    this(Mode.THREAD);
    this.parent = parent;
  }

  public Mode getMode() {
    return mode;
  }

  public synchronized void increment(int num) {
    pending += num;
  }

  public void removeListener(Callback listener) {
    if (this.listener == listener) {
      this.listener = null;
    }
  }

  public void addWidget(ViewLinkWidget widget) {
    if (parent != null) {
      parent.addWidget(widget);
    }
    widgets.add(widget);
  }

  /**
   * Fires the listener on every decrement that leaves the count at or below zero, not only the
   * first. Example: increment(3) then decrement(2) leaves 1 and stays silent; a further
   * decrement(1) reaches 0 and calls onFinished.
   */
  public synchronized void decrement(int num) {
    pending -= num;
    if (pending <= 0 && listener != null) {
      listener.onFinished();
    }
  }

  public void setListener(ProgressTask.Callback listener) {
    this.listener = listener;
  }

  public ViewLinkWidget[] getWidgets() {
    return widgets.toArray(new ViewLinkWidget[widgets.size()]);
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void stop() {
    running = false;
  }

  public boolean isRunning() {
    return running;
  }
}
