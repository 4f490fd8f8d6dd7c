package org.obtefen.server.servlet;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.topbraid.core.graph.BufferingGraph;
import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBL;

/**
 * The pool that runs the request parts: a {@link RequestWorker} in a {@link FutureHandler},
 * queued by {@link Priority}.
 */
public class TBLThreadPoolServletDriver extends ThreadPoolExecutor {

	private static final int THREADS = 16;

	private static class SingletonHolder {
		private static final TBLThreadPoolServletDriver INSTANCE = new TBLThreadPoolServletDriver();
	}

	public static TBLThreadPoolServletDriver getInstance() {
		return SingletonHolder.INSTANCE;
	}

	/** The queued and running requests */
	private final Map<FutureHandler<Boolean>, RequestWorker> workers = new ConcurrentHashMap<FutureHandler<Boolean>, RequestWorker>();

	private TBLThreadPoolServletDriver() {
		super(THREADS, THREADS, 60L, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(11,
				new Comparator<Runnable>() {
					public int compare(final Runnable a, final Runnable b) {
						return ((FutureHandler<?>) a).priority.priority.compareTo(((FutureHandler<?>) b).priority.priority);
					}
				}), new ThreadFactory() {
					private final AtomicInteger count = new AtomicInteger();

					public Thread newThread(final Runnable r) {
						final Thread t = new Thread(r, "TBL request " + count.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				});
	}

	/**
	 * Runs the worker on the pool and waits for it.
	 * @throws ExecutionException with the worker's exception as cause
	 * @throws java.util.concurrent.CancellationException if the request was aborted
	 */
	Boolean run(final RequestWorker worker) throws InterruptedException, ExecutionException {
		final FutureHandler<Boolean> future = new FutureHandler<Boolean>(worker, worker.getAction(), worker.getUniqueID());
		workers.put(future, worker);
		try {
			execute(future);
			return future.get();
		} finally {
			workers.remove(future);
		}
	}

	@Override
	protected void beforeExecute(final Thread t, final Runnable r) {
		final RequestWorker worker = workers.get(r);
		if (worker != null) {
			TBL.addAction(worker.getAction());
		}
	}

	@Override
	protected void afterExecute(final Runnable r, final Throwable t) {
		TBL.removeAction();
		// a handler may have tied a session to this thread (StartSessionHandler)
		TBL.unregisterSession();
	}

	/**
	 * Cancels the running and queued requests of the client.
	 */
	public void abortThreadsByClient(final String clientSessionId) {
		for (final Map.Entry<FutureHandler<Boolean>, RequestWorker> e : workers.entrySet()) {
			if (clientSessionId.equals(e.getValue().getClient())) {
				Log.logInfo("org.obtefen.server", "Aborting " + e.getKey());
				e.getKey().cancel(true);
				remove(e.getKey());
			}
		}
	}

	/**
	 * Commits a system graph on the pool, before the queued requests, and waits for it.
	 */
	public void simpleGraphCommit(final BufferingGraph bg) {
		final FutureHandler<Boolean> future = new FutureHandler<Boolean>(new Callable<Boolean>() {
			public Boolean call() {
				bg.commit();
				return Boolean.TRUE;
			}
		}, "simpleGraphCommit", 0, Priority.High);
		execute(future);
		try {
			future.get();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (final ExecutionException e) {
			Log.logError("org.obtefen.server", "Commit of a system graph failed", e.getCause());
		}
	}

}
