/*
 * An exception that wraps a cause, reports the cause's message as its own, logs itself before
 * sending an error response, and marks that response as recoverable.
 */
package org.obtefen.server;

import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.TBLParentServlet;

public class TBLIOException extends TBLException {
	
	public TBLIOException (String message, Throwable cause) {
		super(message,cause);
	}
	
	
	/**
	 * The cause must be non-null, since the message is always taken from it.
	 */
	public String getMessage() {
			return getCause().getMessage();
	}
	
	@Override
	public TBLParentServlet.SERVLET_RESPONSE sendError(IHttpResponsePart response) {
		// Logs the message with this exception attached before the superclass sends the response.
		Log.logError("org.obtefen.server", getMessage(), this);
		return super.sendError(response);
	}
	
	protected TBLParentServlet.SERVLET_RESPONSE getServletResp() {
		return TBLParentServlet.SERVLET_RESPONSE.RECOVERABLE;
	}
	
	@Override
	protected String getSuggestion() {
		return null;
	}
}
