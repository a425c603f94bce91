package ch.cec.ircontrol.util;

import android.os.Handler;
import android.os.Looper;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * ThreadPool is used to execute a {@link Task} in a background thread, without that the application has to handle the
 * task itself by creating new threads etc.
 * <p/>
 * Tasks are submitted using one of the static methods, which provide variants to
 * run the task in the background {@link #execute(Task, String)}, blocking {@link #executeBlocking(Task, String)}
 * or on the UI thread {@link #executeOnUiThread(Task)}.
 * <p/>
 * The task can be given a name, which may help in debugging to understand which type of tasks are currently executed.
 * <p/>
 * If no pool thread is free, a new one is created, unless the task has minimum priority or the pool has
 * reached {@link #maxSize} threads and the priority is below normal; such tasks are queued.
 *
 */
@SuppressWarnings({"rawtypes", "unused"})
public class ThreadPool {

  // Pooled threads run Task objects and go back to the free list when they finish; dedicated
  // threads run one Runnable each.
  private static int instanceCount = 0;

  public static int initialSize = 10;
  public static int poolBudget = 5;
  public static int normPriority = 5;
  public static int minPriority = 1;

  private int maxSize = 300;
  private int threadCount = 0;

  private static ThreadPool instance;
  private final LinkedList<PoolThread> freeThreads = new LinkedList<PoolThread>();
  private final ArrayList<PoolThread> allThreads = new ArrayList<PoolThread>();
  private final ArrayList<DedicatedThread> dedicatedThreads = new ArrayList<DedicatedThread>();
  private final LinkedList<QueuedTask> waitingTasks = new LinkedList<QueuedTask>();


	/**
	 * Use {@link #getInstance()} to get the single instance.
	 */
  private ThreadPool() {

  }

	/**
	 * There is never more than one instance of the ThreadPool.
	 *
	 * @return the instance
	 */
  private synchronized static ThreadPool getInstance() {
    if (instance == null) {
      instance = new ThreadPool();
      // Decremented once, when the single instance is first created.
      poolBudget--;
    }
    return instance;
  }

  // Dedicated threads never return to the pool; each is removed from the list when its Runnable
  // finishes.
  public static DedicatedThread createDedicatedThread(String name){
    DedicatedThread thread = getInstance().newDedicatedThread();
    thread.setName(name);
    return thread;
  }
	// Set to done when the task finishes, whether it succeeded or failed; not volatile, so other
	// threads may see the change late.
	public class TaskHandle {

		private boolean done = false;

		void complete(){
			done = true;
		}

		public boolean isDone(){
			return done;
		}
	}

	/**
	 * Interface to submit the task in the pool
	 *
	 * @param task the task to execute
	 * @param taskName a name assigned to the Task, which helps to investigate the current execution state
	 */
  private TaskHandle submit(Task task, String taskName, Thread sleeper, int priority) {
		// Uses a free thread first; if there is none, the task is either queued or a new thread is
		// created.
		PoolThread tr = null;
		TaskHandle handle;

    try {
			synchronized (freeThreads) {
        // with only few free threads left in a big pool, min. priority tasks do not take a free thread
        if(priority==Thread.MIN_PRIORITY && freeThreads.size()<=2 && allThreads.size() > 30){
          throw new NoSuchElementException();
        }
        tr = freeThreads.removeFirst();
			}

      //a free thread exists, so assign the task; assign wakes it from its 10 s idle wait
			handle = tr.assign(task, taskName, sleeper);
			return handle;
		} catch (NoSuchElementException e) {
			//this is no error, it happens frequently by design if no thread is free of the pool
		}

    //no free thread: either queue the task or create a new PoolThread
    if(priority == Thread.MIN_PRIORITY || (threadCount >= maxSize && priority < normPriority) ){
      QueuedTask queuedTask = null;
      synchronized (waitingTasks){
        Log.logDebug("There is no free PoolThread, task " + taskName + " has to wait.", LogCategory.THREADPOOL);
        handle = new TaskHandle();
        queuedTask = new QueuedTask(task, taskName, handle);
        waitingTasks.add(queuedTask);
      }
      return handle;
    }

    // threadCount is changed outside any lock.
    threadCount++;
    Log.logDebug("Increasing size of ThreadPool for task " + taskName + ". Number of threads now " + threadCount, LogCategory.THREADPOOL);

    tr = new PoolThread();
    synchronized (allThreads){
      allThreads.add(tr);
    }
    {
      //try to assign the new thread
      handle = tr.assign(task, taskName, sleeper);
      tr.start();
      return handle;
    }
  }

  public static void shrinkPool(int newSize) {

    ThreadPool pool = getInstance();
    // Only free threads are stopped; busy threads are never removed. A zero or negative value for
    // shrinkBy does nothing.
    int shrinkBy = pool.threadCount - newSize;
    String msg = null;

    for (int i = 0; i < shrinkBy; i++) {

      PoolThread thread = null;
      synchronized (pool.freeThreads){
        if(pool.freeThreads.size()>0){
          thread = pool.freeThreads.removeFirst();
        }
      }
      //remove the free thread from the pool and stop it
      if(thread != null){
        synchronized (pool.allThreads){
          pool.allThreads.remove(thread);
        }
        thread.shutdown();
      }
      // Stops early once no free thread is left.
      if (thread == null) {
        // threadCount is only lowered when the stopped thread leaves its run loop, so this count
        // may still include it.
        msg = "Poolsize decreased to " + pool.threadCount + " Threads (" + newSize + " requested)";
        break;
      }
    }
    if (msg == null) {
      msg = "Poolsize decreased to " + pool.threadCount + " Threads";
    }
    Log.logInfo(msg, LogCategory.THREADPOOL);
  }

  public static void sleepMillis(long millis) {
    try {
      Thread.sleep(millis);
    } catch (Exception e) {
    }
  }

	public static void executeOnUiThread(final Task task) {
    // Posted to the main looper; exceptions are logged, and onFinish and onError are not called.
    Handler uiHandler = new Handler(Looper.getMainLooper());
    uiHandler.post(new ValueRunnable<Task>(task) {
      @Override
      public void run() {
        try {
          getValue().execute();
        } catch (Exception e) {
          Log.logErrorWithCause("Error while executing UI process", LogCategory.UI, e);
        }
      }
    });
	}

	/**
	 * Execute the task in a background thread. If there is no free thread, a new one is created or the task is queued.
	 *
	 * @param task the task
   * @param taskName the name of the task. It helps to find a thread at runtime in case of problems.
	 */
  public static void execute(final Task task, final String taskName) {
    getInstance().dispatch(task, taskName, normPriority);
	}

  public static void executeWithPriority(final Task task, final String taskName, int priority){
    getInstance().dispatch(task, taskName, priority);
	}

  private void markFree(PoolThread thread){
		synchronized (freeThreads){
      // Reports a duplicate but still adds it, so the same thread can appear twice in the free
      // list.
      if(freeThreads.contains(thread)){
        Log.logError("Thread already listed als free " + thread.getName(), LogCategory.THREADPOOL);
      }
      freeThreads.add(thread);
		}
  }

  public static PoolThread[] getPoolThreads(){
    ThreadPool pool = ThreadPool.getInstance();
    synchronized (pool.allThreads){
      return pool.allThreads.toArray(new PoolThread[pool.allThreads.size()]);
    }
  }

  /**
   * Executes the task in the pool and waits until it is done.
	 *
	 * !!! Must not be called from the main thread.
   */
  public static void executeBlocking(final Task task, final String taskName) {
    executeBlockingWithPriority(task, taskName, Thread.NORM_PRIORITY);
  }

  public static void executeBlockingWithPriority(final Task task, String taskName, int priority) {

    // MIN priority could leave the caller waiting in the queue indefinitely, so it is raised to
    // normal.
    if (priority == Thread.MIN_PRIORITY) {
      Log.logWarning("Priority MIN is not allowed for blocking tasks. Priority changed to NORM", LogCategory.THREADPOOL);
      priority = normPriority;
    }

    Thread currentThread = Thread.currentThread();
    // A blocking call from the main thread is logged as fatal, but the call still goes ahead.
    if (!(currentThread instanceof PoolThread) && !(currentThread instanceof DedicatedThread)) {
      if (currentThread.getName().startsWith("Timer")) {
        // timer threads are not reported
      } else if (currentThread.getName().equals("main")) {
        String stackTrace = StringUtils.stackTraceToString(currentThread.getStackTrace());
        Log.logFatal("Main Thread should never been locked !!!", LogCategory.CORE, null);
        Log.logFatal("Block of Thread " + currentThread.getName() + " from Thread " + taskName + ". Could be dangerous!", LogCategory.CORE, null);
        Log.logFatal("Stack: " + stackTrace, LogCategory.CORE, null);
        Log.close();
      }
    }

    final TaskHandle handle = getInstance().submit(task, taskName, Thread.currentThread(), priority);

    // The worker interrupts this thread when it finishes; the 2 s sleep is only a fallback.
    while (!handle.isDone()) {
      try {
        Thread.sleep(2000L);
      } catch (InterruptedException e) {
        //ignore it
        Thread.interrupted();
      }
    }
  }

  public static DedicatedThread[] getDedicatedThreads(){
    ThreadPool pool = getInstance();
    synchronized (pool.dedicatedThreads){
      return pool.dedicatedThreads.toArray(new DedicatedThread[pool.dedicatedThreads.size()]);
    }
  }

  public static int getFreeThreadCount(){
    // Read without the lock, so the number is only an estimate.
    return getInstance().freeThreads.size();
  }

  private TaskHandle dispatch(final Task task, final String taskName, int priority) {
    return submit(task, taskName, null, priority);
	}

  public static int getWaitingCount() {
    return getInstance().waitingTasks.size();
  }

  private DedicatedThread newDedicatedThread(){
    DedicatedThread dedicatedThread = new DedicatedThread();
    synchronized (dedicatedThreads){
      dedicatedThreads.add(dedicatedThread);
    }
    return dedicatedThread;
  }

  /**
   * A separate thread which is not taken from the normal ThreadPool
   */
  public class DedicatedThread extends Thread {

    private Runnable task;

    /**
     * Only the first Runnable is accepted; any later call is ignored.
     */
    public void runTask(Runnable task){
      if(this.task == null) {
        this.task = task;
        start();
      }
    }

    @Override
    public void interrupt() {
      super.interrupt();
      // This clears the interrupt flag of the calling thread, not of the thread being interrupted.
      Thread.interrupted();
    }

    @Override
    public void run() {
      try {
        task.run();
        task = null;
      } finally {
        synchronized (dedicatedThreads) {
          dedicatedThreads.remove(this);
        }
      }
    }
  }

  public class PoolThread extends Thread {


		private boolean stopped = false;
		private Task task ;
    private String name;
    private TaskHandle handle;
		private Thread waitingThread;
    private int taskCount = 0;

    public int getTaskCount(){
      return taskCount;
    }

		/**
		 * 
		 * @param task the task to be assigned
		 * @param taskName the name of the task for debugging
		 * @param sleeper the thread waiting for the task, interrupted when the task is done (optional)
		 * @return a unique handle to check if execution was processed
		 */
    public synchronized TaskHandle assign(final Task task, String taskName, Thread sleeper) {
			this.task = task;
      this.name = taskName;
			this.waitingThread = sleeper;
			handle = new TaskHandle();
			notify();
			return handle;
		}

		/**
		 * Use this method to shutdown the thread
		 */
		public void shutdown(){
			stopped = true;
			interrupt();
		}

    @Override
    public void interrupt() {
      // Clears the caller's own interrupt flag, so the caller is not left interrupted.
      super.interrupt();
      Thread.interrupted();
    }

    public void run() {
      while (!stopped) {
        if (task != null) {

          taskCount++;

					// execute the task
          try {
						setName(name);

						// Runs while holding the task's lock, so the same Task object cannot run
						// on two threads at once.
						synchronized (task) {
							task.execute();
							// The handle is completed before onFinish runs, so a blocked caller
							// may continue before onFinish finishes.
							if(handle!=null) handle.complete();
							if(this.waitingThread !=null) {
								this.waitingThread.interrupt();
								this.waitingThread =null;
							}
						}

						try {
							// call the onFinish handler outside of the synchronized code block
							task.onFinish();

							if (task instanceof ValueTask) {
								((ValueTask) task).clear();
							}

						} catch (Throwable t) {
							Log.logErrorWithCause("Task " + name + " terminated without errors, but with error in onFinish handler.", LogCategory.THREADPOOL, t);
						}

					}
          // handle exceptions occurred in the thread
          catch (Throwable t) {
						String msg = "Task " + name + " was terminated with error " + t.toString();
            Log.logErrorWithCause(msg, LogCategory.THREADPOOL, t);
            // If onError throws, the thread's run loop ends.
            task.onError();
          }

					if(handle!=null) {
						handle.complete();
						handle = null;
					}
					if(this.waitingThread !=null) {
						this.waitingThread.interrupt();
						this.waitingThread =null;
					}

          QueuedTask taskFromList = null;
          synchronized (waitingTasks){
            // take the next waiting task unless, as in submit, few threads stay free in a big pool, and only if at most 30 threads are busy
            if(waitingTasks.size()>0 && (freeThreads.size()>2 || allThreads.size() <= 30) && (allThreads.size() - freeThreads.size() <= 30 )){
              taskFromList = waitingTasks.removeFirst();
            } else
              taskFromList = null;
          }

          if (taskFromList != null){
            Log.logDebug("Start task " + taskFromList.getName() + " from List of waiting tasks.", LogCategory.THREADPOOL);
            // The queued task has no waiting thread, because blocking calls are never queued at
            // MIN priority.
            task = taskFromList.task;
            setName(taskFromList.getName());
            handle = taskFromList.getHandle();
            taskFromList.clear();
          } else {
						task = null;
						waitingThread = null;
						handle = null;
						setName("Waiting PoolThread");
            // no waiting task, return this thread to the free threads
            markFree(this);
          }
        }
				synchronized (this) {
					try {
						// An idle thread waits until assign notifies it, shutdown interrupts it or 10 s
						// pass; the lock keeps it from seeing a task that assign has not fully set.
						if (task == null) wait(10000L);
          } catch (InterruptedException e) {
            //do nothing and immediately resume
            Thread.interrupted();
					}
				}
      }
			// clear up the thread after shutting down (exit)
			synchronized (freeThreads) {
				freeThreads.remove(this);
			}
			synchronized (allThreads){
				allThreads.remove(this);
			}
			// Not synchronized with the increments in submit.
			threadCount--;
			task = null;
			handle = null;
      Log.logDebug("Thread terminated", LogCategory.THREADPOOL);
    }
	}

  /**
   * Use it to store all data in one place, to be able to put it again in the pool.
   */
  private class QueuedTask {

    private Task task;
    private String name;
    private TaskHandle handle;

    public QueuedTask(Task task, String name, TaskHandle handle) {
      this.task = task;
      this.name = name;
      this.handle = handle;
    }

    public String getName() {
      return name;
    }

    public TaskHandle getHandle() {
      return handle;
    }

    public void clear() {
      task = null;
      handle = null;
    }
  }
}
