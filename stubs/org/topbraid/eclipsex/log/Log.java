/*
 * Stand-in for the maker's org.topbraid.eclipsex.log.Log (the maker's library is not available):
 * static logging to the console (System.err), each entry also forwarded to the AbstractLoggers
 * contributed at extension point org.topbraid.eclipsex.log.loggers and those added by addLogger.
 * Debug entries (also logSpecific) only when DEBUG (system property obtefen.debug).
 */
package org.topbraid.eclipsex.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.topbraid.eclipsex.bundles.GetExtensions;

public class Log {

	public static final String LOGGERS_POINT = "org.topbraid.eclipsex.log.loggers";

	public static boolean DEBUG = Boolean.getBoolean("obtefen.debug");

	private static final int CONSOLE_INFO = 1, CONSOLE_WARNING = 2, CONSOLE_ERROR = 4;

	/** Which levels go to the console: CONSOLE_INFO (with debug), CONSOLE_WARNING, CONSOLE_ERROR. */
	private static volatile int consoleLevels = CONSOLE_INFO | CONSOLE_WARNING | CONSOLE_ERROR;

	private static final List<AbstractLogger> loggers = new CopyOnWriteArrayList<AbstractLogger>();
	private static boolean loggersRead;

	public static void logDebug(String pluginId, String msg) {
		if (DEBUG) {
			log(LogLevel.DEBUG, pluginId, msg, null);
		}
	}

	public static void logInfo(String pluginId, String msg) {
		log(LogLevel.INFO, pluginId, msg, null);
	}

	public static void logWarning(String pluginId, String msg, Throwable t) {
		log(LogLevel.WARNING, pluginId, msg, t);
	}

	public static void logError(String pluginId, String msg, Throwable t) {
		log(LogLevel.ERROR, pluginId, msg, t);
	}

	/** A debug entry on a topic, such as "Lucene" timings. */
	public static void logSpecific(String pluginId, String topic, String msg) {
		logDebug(pluginId, topic + ": " + msg);
	}

	/**
	 * Sets which levels are printed on the console (info and debug, warnings, errors); the loggers
	 * still get every entry. Returns the previous setting, for {@link #setConsoleLogOutput(int)}.
	 */
	public static int setConsoleLogOutput(boolean info, boolean warning, boolean error) {
		int previous = consoleLevels;
		consoleLevels = (info ? CONSOLE_INFO : 0) | (warning ? CONSOLE_WARNING : 0) | (error ? CONSOLE_ERROR : 0);
		return previous;
	}

	public static void setConsoleLogOutput(int previous) {
		consoleLevels = previous;
	}

	public static void addLogger(AbstractLogger logger) {
		loggers.add(logger);
	}

	/** The loggers; those of the extension point are read at the first entry (entries logged meanwhile skip them). */
	private static List<AbstractLogger> loggers() {
		synchronized (Log.class) {
			if (loggersRead) {
				return loggers;
			}
			loggersRead = true;
		}
		loggers.addAll(GetExtensions.getAllClassExtensions(LOGGERS_POINT));
		return loggers;
	}

	private static void log(LogLevel level, String pluginId, String msg, Throwable t) {
		int flag = level == LogLevel.ERROR ? CONSOLE_ERROR : level == LogLevel.WARNING ? CONSOLE_WARNING : CONSOLE_INFO;
		if ((consoleLevels & flag) != 0) {
			System.err.println(level + " [" + pluginId + "] " + msg);
			if (t != null) {
				t.printStackTrace();
			}
		}
		for (AbstractLogger logger : loggers()) {
			logger.log(level, pluginId, msg, t);
		}
	}
}
