/* Stand-in for Eclipse's org.eclipse.core.runtime.Assert (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public final class Assert {

	public static void isNotNull(Object object) {
		if (object == null) {
			throw new IllegalArgumentException("null argument");
		}
	}
}
