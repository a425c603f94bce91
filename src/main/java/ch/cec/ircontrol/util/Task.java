package ch.cec.ircontrol.util;

import java.io.IOException;

/**
 * The interface for a task that can be processed by {@link ThreadPool}.
 */
public interface Task {

  /**
   * Must execute the required task
   */
  public void execute() throws IOException, InterruptedException;

  /**
   * Called, if a unhandled error was thrown while executing the task
   */
  public void onError();

  /**
   * Called if execution was completed without error
   */
  public void onFinish();
}
