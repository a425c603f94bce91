package ch.cec.ircontrol.util;

/**
 * A task with empty error and finish handlers
 */
public abstract class TaskBase implements Task {

  /**
   * Default no-op, so subclasses only implement execute.
   */
  @Override
  public void onError(){

  }

  @Override
  public void onFinish() {

  }
}
