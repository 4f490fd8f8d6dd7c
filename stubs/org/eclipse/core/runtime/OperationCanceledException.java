/* Stand-in for Eclipse's org.eclipse.core.runtime.OperationCanceledException (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public class OperationCanceledException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
