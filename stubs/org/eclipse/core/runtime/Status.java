/* Stand-in for Eclipse's org.eclipse.core.runtime.Status (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public class Status implements IStatus {

	public static final IStatus OK_STATUS = new Status(OK, "unknown", "OK", null);
	public static final IStatus CANCEL_STATUS = new Status(CANCEL, "unknown", "", null);

	private final int severity;
	private final String pluginId;
	private final String message;
	private final Throwable exception;

	/**
	 * A null message and an empty plug-in id are kept as given, whereas Eclipse stores an empty
	 * message and throws.
	 */
	public Status(int severity, String pluginId, String message, Throwable exception) {
		this.severity = severity;
		this.pluginId = pluginId;
		this.message = message;
		this.exception = exception;
	}

	public String getMessage() {
		return message;
	}

	public Throwable getException() {
		return exception;
	}

	@Override
	public String toString() {
		return "Status " + severity + ": " + pluginId + ": " + message;
	}
}
