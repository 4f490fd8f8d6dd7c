/*
 * Stand-in for the maker's org.topbraid.eclipsex.log.Log (the maker's library is not available):
 * static logging to the console.
 */
package org.topbraid.eclipsex.log;

public class Log {

	public static boolean DEBUG = Boolean.getBoolean("obtefen.debug");

	public static void logDebug(String pluginId, String msg) {
		if (DEBUG) {
			log("DEBUG", pluginId, msg, null);
		}
	}

	public static void logInfo(String pluginId, String msg) {
		log("INFO", pluginId, msg, null);
	}

	public static void logWarning(String pluginId, String msg, Throwable t) {
		log("WARNING", pluginId, msg, t);
	}

	public static void logError(String pluginId, String msg, Throwable t) {
		log("ERROR", pluginId, msg, t);
	}

	private static void log(String level, String pluginId, String msg, Throwable t) {
		System.err.println(level + " [" + pluginId + "] " + msg);
		if (t != null) {
			t.printStackTrace();
		}
	}
}
