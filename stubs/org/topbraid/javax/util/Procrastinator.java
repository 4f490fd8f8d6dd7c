/* Stand-in for the maker's org.topbraid.javax.util.Procrastinator (library not available): runs a task
 * once, on a background thread, about delayMillis after the latest doItLater(). */
package org.topbraid.javax.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class Procrastinator {

	private static final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "Procrastinator");
			t.setDaemon(true);
			return t;
		}
	});

	private final Runnable task;

	private final int delayMillis;

	private ScheduledFuture<?> pending;

	public Procrastinator(Runnable task, int delayMillis) {
		this.task = task;
		this.delayMillis = delayMillis;
	}

	public synchronized void doItLater() {
		if (pending != null) {
			// cancels only a run that has not started yet
			pending.cancel(false);
		}
		pending = executor.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
	}
}
