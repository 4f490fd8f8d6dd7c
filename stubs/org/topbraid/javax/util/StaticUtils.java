/* Stand-in for the maker's org.topbraid.javax.util.StaticUtils (library not available): rethrowing
 * helpers for tests. */
package org.topbraid.javax.util;

public class StaticUtils {

	/** Throws t as it is if unchecked, else wrapped in a RuntimeException. */
	public static void throwUnchecked(Throwable t) {
		if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		}
		if (t instanceof Error) {
			throw (Error) t;
		}
		throw new RuntimeException(t);
	}

	/** Throws the first of t and its causes that is of the given type, else t unchecked. */
	public static <T extends Throwable> void throwDeepCauseChecked(Throwable t, Class<T> type) throws T {
		for (Throwable c = t; c != null; c = c.getCause()) {
			if (type.isInstance(c)) {
				throw type.cast(c);
			}
		}
		throwUnchecked(t);
	}
}
