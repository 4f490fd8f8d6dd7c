/* Stand-in for Eclipse's org.eclipse.core.runtime.IStatus (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public interface IStatus {
	int OK = 0;
	int INFO = 1;
	int WARNING = 2;
	int ERROR = 4;
	int CANCEL = 8;

	int getSeverity();

	boolean isOK();

	String getMessage();

	Throwable getException();
}
