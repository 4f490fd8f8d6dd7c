package org.obtefen.server;

/**
 * Owner of the server's periodic restart task. No restart is scheduled in this server,
 * so there is nothing to cancel when the plug-in stops.
 */
public class PeriodicRestarter {

	/**
	 * Cancels the periodic restart, if any was started.
	 */
	public static void cleanUp() {
	}
}
