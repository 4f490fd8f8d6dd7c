package org.obtefen.server;

import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.obtefen.server.servlet.TBLThreadPoolServletDriver;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * Ends idle sessions and triggers garbage collection when memory usage gets high.
 */
public class Cleaner {

	/**
	 * How many requests must have been processed until a Cleanup takes place when we hit our 
	 * Max Memory limit.
	 */
    public static int MAX_REQUESTS_UNTIL_CLEANED = 250;
	
	/**
	 * Percent of Maximum Memory that Triggers a Clean.
	 */
	public static double PERCENT_MEMORY_TRIGGERS_CLEAN = 65;

	/**
	 * If Memory is at this percent - the timeout for a Session is shortened
	 */
	public static double PERCENT_MEMORY_TRIGGERS_CLEAN_CRITICAL = 87.5;
			 
	/**
	 * In Minutes.
	 */
	public static long SESSION_TIMEOUT_FOR_MEMORY = 60L;

	/**
	 * In Minutes.
	 */
	public static long SESSION_TIMEOUT_FOR_MEMORY_CRITICAL  = 15L;

	private static Cleaner singleton = null; 
	
	/**
	 * Lazily created single instance shared by all request threads.
	 */
	public static Cleaner getInstance() {
		if(singleton == null) {
			synchronized(Cleaner.class) {
				if(singleton == null) {
					singleton = new Cleaner();
				}
			}
		}
		return singleton;
	}

	private final AtomicLong requestsPerformed = new AtomicLong(0); 
	
	// Value of requestsPerformed when the last cleanup took place
	private final AtomicLong lastCleanupOnRequest = new AtomicLong(0);
	
	private final AtomicBoolean currentlyCleaning = new AtomicBoolean(false);
	
	private Cleaner() {
		// no-op		
	}
	/**
	 * Adds to count of requests. Count is shared across all requests ever.
	 */
	private void increment() {
		requestsPerformed.incrementAndGet();
	}
	
	/**
	 * Counts a new request and checks whether a cleanup is due.
	 */
	public void processNewRequest() {
		increment();
		checkForCleanup();
	}
	
	/**
	 * If memory usage is above the threshold and enough requests have passed since the last
	 * cleanup, ends idle sessions and runs the garbage collector.
	 */
	private void checkForCleanup() {

		// All values are in MiB. Usage is measured against maxMemory, not the current heap size.
		// Example: max 1024, total 800, free 100 gives 700 used, or 68.4%, which is at or above
		// 65.
		final double free = (Runtime.getRuntime().freeMemory() / 1048576.0);
		final double total = (Runtime.getRuntime().totalMemory() / 1048576.0);
		final double max = (Runtime.getRuntime().maxMemory() / 1048576.0);

		final double memUsed = total - free;
		final double percentCapacity = (memUsed / max * 100.0);

		// Example: after a cleanup at request 1000, the next is possible only from request 1251,
		// and only while memory is still high.
		if(percentCapacity >= PERCENT_MEMORY_TRIGGERS_CLEAN &&
			requestsPerformed.get() - lastCleanupOnRequest.get() > MAX_REQUESTS_UNTIL_CLEANED) {
			// The window restarts even when another thread is already cleaning and this one skips.
			lastCleanupOnRequest.set(requestsPerformed.get());
			
			// Only one thread cleans at a time
			if(currentlyCleaning.compareAndSet(false, true)) {
				try {
					// At 87.5% or more, sessions idle longer than 15 minutes are ended instead of
					// 60.
					if(percentCapacity >= PERCENT_MEMORY_TRIGGERS_CLEAN_CRITICAL) {
						cleanupSessions(SESSION_TIMEOUT_FOR_MEMORY_CRITICAL);
					} else {
						cleanupSessions(SESSION_TIMEOUT_FOR_MEMORY);
					}
					System.gc();
				} finally {
					// Reset in finally so an exception during cleanup does not block every later
					// cleanup.
					currentlyCleaning.set(false);
				}
			}
		}
	}

	/**
	 * Ends all sessions that have not been touched for longer than the given number of minutes. 
	 */
	private void cleanupSessions(final long minimumAgeMinutes) {
		// Example: 15 minutes gives 900000 ms, and 60 minutes gives 3600000 ms.
		final long minimumAgeMs = (minimumAgeMinutes * 60) * 1000;		
		final Collection<ITBLGraphSession> sessions =  TBL.getSessionManager().getSessions();

		final long now = new Date().getTime();
		for (final ITBLGraphSession s : sessions) {
			
			final long date = s.getRecentTime().getTime();

			final long timeSinceTouched = (now - date);
		
			// Strictly greater: a session idle exactly the limit is kept.
			if (timeSinceTouched > minimumAgeMs) {
				TBL.getSessionManager().endSession(s, "your session timed out.");
					
				// Abort the pool threads still running for this client.
				TBLThreadPoolServletDriver.getInstance().abortThreadsByClient(s.getSessionId());
			}
		}
		
	}
}
