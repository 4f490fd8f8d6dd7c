package org.obtefen.server.servlet;

import org.topbraid.eclipsex.log.Log;

/**
 * Wrapper for a http error response.
 * 
 * For a list of error codes, see {@link javax.servlet.http.HttpServletResponse}
 * 
 *
 */
public class HttpErrorException extends RecoverableClientException {
	protected int code;

	public HttpErrorException(final String message, final int code) {
		super(message);
		this.code = code;
	}

	public HttpErrorException(final String message, final int code, final Throwable t) {
		super(message, t);
		this.code = code;
	}

	@Override
	public TBLParentServlet.SERVLET_RESPONSE sendError(final IHttpResponsePart response) {
		Log.logInfo("org.obtefen.server", "HttpError. Message: " + getMessage());
		return super.sendError(response);
	}

	@Override
	public Integer getCode() {
		return code;
	}

}
