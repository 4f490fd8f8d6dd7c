/*
 * Signals a request the server cannot act on, passing HTTP status 400 to HttpErrorException; the
 * two-argument form also records the underlying cause.
 */
package org.obtefen.server.servlet;

import javax.servlet.http.HttpServletResponse;

/**
 * Exception caused by a bad Http Request.
 * 
 *
 */
@SuppressWarnings("serial")
public class BadRequestException extends HttpErrorException {
	public BadRequestException(final String msg) {
		super(msg, HttpServletResponse.SC_BAD_REQUEST);
	}

	public BadRequestException(final String msg, final Throwable t) {
		super(msg, HttpServletResponse.SC_BAD_REQUEST);
		// The super constructor takes no cause, so it is attached here.
		initCause(t);
	}
}
