/* Stand-in for the maker's org.topbraid.test.AllTests (library not available; test only): between
 * delayLoggingExceptions() and throwDelayedLoggingExceptions() the errors logged through Log (by any
 * thread) are collected; the latter throws them if FailOnError is set. */
package org.topbraid.test;

import java.util.ArrayList;
import java.util.List;

import org.topbraid.eclipsex.log.AbstractLogger;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.eclipsex.log.LogLevel;

public class AllTests {

	public static boolean FailOnError = true;

	private static final List<Throwable> delayed = new ArrayList<Throwable>();

	private static boolean delaying;

	static {
		Log.addLogger(new AbstractLogger() {
			@Override
			public void log(LogLevel level, String pluginId, String message, Throwable t) {
				if (level == LogLevel.ERROR) {
					synchronized (delayed) {
						if (delaying) {
							delayed.add(new Exception("Error logged by " + pluginId + ": " + message, t));
						}
					}
				}
			}
		});
	}

	public static void delayLoggingExceptions() {
		synchronized (delayed) {
			delayed.clear();
			delaying = true;
		}
	}

	public static void throwDelayedLoggingExceptions() {
		List<Throwable> errors;
		synchronized (delayed) {
			delaying = false;
			errors = new ArrayList<Throwable>(delayed);
			delayed.clear();
		}
		if (FailOnError && !errors.isEmpty()) {
			RuntimeException e = new RuntimeException(errors.size() + " error(s) logged during the test", errors.get(0));
			for (int i = 1; i < errors.size(); i++) {
				e.addSuppressed(errors.get(i));
			}
			throw e;
		}
	}
}
