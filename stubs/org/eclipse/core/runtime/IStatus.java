/* Stand-in for Eclipse's org.eclipse.core.runtime.IStatus (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public interface IStatus {
	int OK = 0;
	int ERROR = 4;
	int CANCEL = 8;

	String getMessage();

	Throwable getException();
}
