/* Stand-in for Eclipse's org.eclipse.core.runtime.CoreException (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public class CoreException extends Exception {
	private static final long serialVersionUID = 1L;

	private final IStatus status;

	public CoreException(IStatus status) {
		super(status.getMessage(), status.getException());
		this.status = status;
	}

	public final IStatus getStatus() {
		return status;
	}
}
