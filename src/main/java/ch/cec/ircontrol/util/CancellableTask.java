package ch.cec.ircontrol.util;

/**
 * The cancel flag is only recorded; execute must check isCancelled itself.
 */
public abstract class CancellableTask extends TaskBase {

  private Object value;
  private Object tag;
  /**
   * Not volatile, so a cancel from another thread may not be seen right away.
   */
  private boolean cancelled;

  public CancellableTask(){}

	public CancellableTask(Object value) {
		this.value = value;
	}

  public void setTag(Object tag){
    this.tag = tag;
  }

  /**
	 * The task specific 'input value', so that you can specify some optional additional data to your task
	 * @return a value of any type (optional)
	 */
	public Object getValue(){
		return value;
	}

  public Object getTag(){
    return tag;
  }

  public void cancel(){
    cancelled = true;
  }

  public boolean isCancelled(){
    return cancelled;
  }

}
