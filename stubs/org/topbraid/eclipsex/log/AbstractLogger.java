/* Stand-in for the maker's org.topbraid.eclipsex.log.AbstractLogger (library not available): a logger Log forwards every entry to (contributed at point org.topbraid.eclipsex.log.loggers, or added by Log.addLogger). */
package org.topbraid.eclipsex.log;

public abstract class AbstractLogger {

	public abstract void log(LogLevel level, String pluginId, String message, Throwable t);
}
