package org.obtefen.server.servlet;

/**
 * The servlet mounted at /tbl.
 */
public class TBLParentServlet {

	/**
	 * How a request part ended; {@link #getErrorType()} is the type the client reads.
	 */
	public enum SERVLET_RESPONSE {
		ERROR("error"), RECOVERABLE("recoverableError"), PERMISSION("permissionDenied"), WAIT("wait");

		private final String errorType;

		private SERVLET_RESPONSE(String errorType) {
			this.errorType = errorType;
		}

		public String getErrorType() {
			return errorType;
		}
	}
}
