/* Stand-in for Eclipse's org.eclipse.core.commands.ExecutionException (no Eclipse jar is used). */
package org.eclipse.core.commands;

public class ExecutionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ExecutionException(String message, Throwable cause) {
		super(message, cause);
	}
}
