/*
 * Runs the last Runnable passed to setTask over and over on one background thread, sleeping 100 ms
 * between runs and counting them in runCount. A throwing run is swallowed and retried. With no
 * task, the thread waits on its own monitor until setTask notifies it.
 */
package unnamed;

public final class TaskRunner extends Thread {
	private Runnable task;
	private static TaskRunner instance;
	public int runCount;

	private TaskRunner() {
	}

	public static synchronized TaskRunner getInstance() {
		if (instance == null) {
			(instance = new TaskRunner()).start();
		}
		return instance;
	}

	public final synchronized void setTask(final Runnable task) {
		this.task = task;
		// notify is legal here because this synchronized method holds the monitor of this, which
		// is the single instance.
		TaskRunner.instance.notify();
	}

	@Override
	public final void run() {
		while (true) {
			try {
				if (this.task != null) {
					this.task.run();
					++this.runCount;
					try {
						Thread.sleep(100L);
					} catch (Exception e) {
					}
				} else {
					synchronized (TaskRunner.instance) {
						try {
							// Checked again under the lock, so a task set meanwhile is not missed.
							if (this.task == null) TaskRunner.instance.wait();
						} catch (Exception e) {
						}
					}
				}
			} catch (Throwable e) {
				continue;
			}
		}
	}
}
