/* Stand-in for the maker's org.topbraid.eclipsex.log.LogLevel (library not available): the level of a log entry. */
package org.topbraid.eclipsex.log;

public enum LogLevel {
	DEBUG, INFO, WARNING, ERROR
}
