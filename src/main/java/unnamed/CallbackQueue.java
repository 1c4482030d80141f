/*
 * Runs callbacks one at a time on a single background thread, in the order they were enqueued.
 * getInstance creates the shared queue and starts its thread on first use. enqueue appends a
 * callback and its argument at the same position of two parallel vectors and wakes the thread. The
 * thread takes entries from the front, invokes each outside the lock, and then sleeps while the
 * queue is empty.
 */
package unnamed;

import java.util.Vector;

public final class CallbackQueue implements Runnable {
  private Vector callbacks;
  private Vector arguments;
  private static CallbackQueue instance;

  private CallbackQueue() {
    super();
    this.callbacks = new Vector();
    this.arguments = new Vector();
  }

  public static synchronized CallbackQueue getInstance() {
    if (CallbackQueue.instance == null) {
      CallbackQueue.instance = new CallbackQueue();
      new Thread(CallbackQueue.instance).start();
    }

    return CallbackQueue.instance;
  }

  public final synchronized void enqueue(Callback callback, Object argument) {
    this.callbacks.addElement(callback);
    this.arguments.addElement(argument);
    CallbackQueue.instance.notifyAll();
  }

  /**
   * Any exception from a callback or from waiting is swallowed, so the loop keeps serving later
   * entries.
   */
  public final void run() {
    while(true) {
      try {
        Object[] entry = this.dequeue();
        if (entry != null) {
          ((Callback)entry[0]).invoke(entry[1]);
        }

        synchronized (CallbackQueue.instance) {
          while(this.callbacks.isEmpty()) {
            CallbackQueue.instance.wait();
          }
        }
      }
      catch(Exception e) {
      }
    }
  }

  private synchronized Object[] dequeue() {
    Object[] entry = null;
    if (!this.callbacks.isEmpty()) {
      entry = new Object[2];
      entry[0] = this.callbacks.elementAt(0);
      entry[1] = this.arguments.elementAt(0);
      this.callbacks.removeElementAt(0);
      this.arguments.removeElementAt(0);
    }

    return entry;
  }
}
