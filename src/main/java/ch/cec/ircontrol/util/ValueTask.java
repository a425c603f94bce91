package ch.cec.ircontrol.util;

/**
 * A Task carrying a generic value
 */

public abstract class ValueTask<T> extends TaskBase {

  private T value;

  /**
   * The value is handed to the task when it is created and is read back through getValue.
   */
  public ValueTask(T value){
    this.value = value;
  }

  public T getValue(){
    return value;
  }

  /**
   * ThreadPool calls this after onFinish to release the value.
   */
  public void clear(){
    value = null;
  }
}
