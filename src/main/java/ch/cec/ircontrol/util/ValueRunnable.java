/*
 * Runnable base holding one fixed value that subclasses read through getValue.
 */
package ch.cec.ircontrol.util;

public abstract class ValueRunnable<T> implements Runnable{

  private final T value;

  public ValueRunnable(T value){
    this.value = value;
  }

  public T getValue(){
    return value;
  }
}
