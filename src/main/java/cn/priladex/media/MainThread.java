/*
 * Runs work on the Android main thread from any thread. Calls already on the main thread run
 * inline; others go into one of two queues of a lazily built BatchHandler on the main looper,
 * fire-and-forget runnables or PendingTasks that the caller blocks on. The handler drains each
 * queue in time slices so that long backlogs don't starve other main-thread messages.
 */
package cn.priladex.media;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.LinkedList;
import java.util.Queue;

/* package */class MainThread {

	private static BatchHandler handler = null;

	private static BatchHandler getHandler() {
		if (handler == null) {
			synchronized (MainThread.class) {
				if (handler == null) {
					// Built on first use with a 20 ms slice per handler message.
					handler = new BatchHandler(Looper.getMainLooper(), 20);
				}
			}
		}
		return handler;
	}

	/**
	 * Executes the given runnable on the main thread without waiting for it.
	 */
	public static void post(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else
			getHandler().enqueueRunnable(runnable);
	}

	public static void postAndWait(Runnable runnable) {
		// Running inline on the main thread is required here, since waiting for a message that
		// only this same thread can handle would block forever.
		if (Looper.myLooper() == Looper.getMainLooper())
			runnable.run();
		else {
			PendingTask task = new PendingTask(runnable);
			getHandler().enqueueTask(task);
			// Blocks until runAndNotify or clearQueues marks the task done; an interrupt ends the
			// wait early.
			task.await();
		}
	}

	/**
	 * Queued work and the handler are dropped, and the next post builds a fresh handler. Threads
	 * waiting in postAndWait for a dropped task are released.
	 */
	public static void reset() {
		if (handler != null) {
			handler.clearQueues();
			handler = null;
		}
	}
	
	static class PendingTask {

		Runnable runnable;
		boolean done = false;

		PendingTask(Runnable runnable) {
			this.runnable = runnable;
		}

		/**
		 * done is set and waiters are notified under the task's own lock, the same lock await
		 * checks done under, so a notify can't slip in between await's check and its wait.
		 */
		public void runAndNotify() {
			synchronized (this) {
				runnable.run();
				done = true;
				try {
					this.notifyAll();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		public void await() {
			if (!done)
				synchronized (this) {
					if (!done) {
						try {
							this.wait();
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
		}
	}

	static class BatchHandler extends Handler {

		private final int runnableWhat = 1;
		private final int taskWhat = 2;
		private final Queue<Runnable> runnables;
		private final Queue<PendingTask> tasks;
		private boolean runnablePosted;
		private boolean taskPosted;
		private final int timeSliceMillis;

		BatchHandler(Looper looper, int timeSliceMillis) {
			super(looper);
			this.timeSliceMillis = timeSliceMillis;
			runnables = new LinkedList<Runnable>();
			tasks = new LinkedList<PendingTask>();
		}

		/**
		 * Every queued task is marked done and notified so that postAndWait callers return even
		 * though their task never ran.
		 */
		void clearQueues() {
			removeCallbacksAndMessages(null);
			runnables.clear();
			synchronized (tasks) {
				for (PendingTask t : tasks) {
					synchronized (t) {
						t.done = true;
						t.notifyAll();
					}
				}
				tasks.clear();
			}
		}

		void enqueueRunnable(Runnable runnable) {
			synchronized (runnables) {
				runnables.offer(runnable);
				// At most one message per queue is in flight; the handler clears the flag only
				// after finding the queue empty under the same lock.
				if (!runnablePosted) {
					runnablePosted = true;
					if (!sendMessage(obtainMessage(runnableWhat))) throw new RuntimeException("Could not send handler message");
				}
			}
		}

		void enqueueTask(PendingTask task) {
			synchronized (tasks) {
				tasks.offer(task);
				if (!taskPosted) {
					taskPosted = true;
					if (!sendMessage(obtainMessage(taskWhat))) throw new RuntimeException("Could not send handler message");
				}
			}
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what ==  runnableWhat){
				try {
					long started = SystemClock.uptimeMillis();
					for (;;){
						Runnable r = runnables.poll();
						if (r == null){
							// Polling again under the lock before clearing the flag means a
							// runnable offered concurrently either gets drained here or makes
							// enqueueRunnable send a new message.
							synchronized (runnables) {
								r = runnables.poll();
								if (r == null) {
									runnablePosted = false;
									break;
								}
							}
						}
						r.run();
						// For example, three runnables of 8 ms each reach 24 ms after the third,
						// which is at least 20, so a new message is sent and the rest wait for it.
						long now = SystemClock.uptimeMillis();
						// Yield when the time slice is over.
						if (now - started >= timeSliceMillis){
							if (!sendMessage(obtainMessage(runnableWhat))) throw new RuntimeException("Could not send handler message");
							runnablePosted = true;
							break;
						}
					}
				} catch (Throwable t) {
					// Clearing the flag lets the next enqueue send a fresh message; leftover
					// runnables stay queued until then.
					runnablePosted = false;
					throw t;
				}
			
			} else if (msg.what == taskWhat) {
				try {
					long started = SystemClock.uptimeMillis();
					for (;;) {
						PendingTask t = tasks.poll();
						if (t == null) {
							synchronized (tasks) {
								t = tasks.poll();
								if (t == null) {
									taskPosted = false;
									break;
								}
							}
						}
						t.runAndNotify();
						long now = SystemClock.uptimeMillis();
						// Yield when the time slice is over.
						if (now - started >= timeSliceMillis) {
							if (!sendMessage(obtainMessage(taskWhat))) throw new RuntimeException("Could not send handler message");
							taskPosted = true;
							break;
						}
					}
				} catch (Throwable t) {
					taskPosted = false;
					throw t;
				}
			} else
				super.handleMessage(msg);
		}
	}

}
