/*
 * Signals a refused permission as an exception whose overrides give HTTP status 403, the
 * PERMISSION servlet response kind, and no suggestion.
 */
package org.obtefen.server.users;

import javax.servlet.http.HttpServletResponse;

import org.obtefen.server.TBLException;
import org.obtefen.server.servlet.TBLParentServlet;

/** Reported as HTTP response 403 Forbidden.
 */
public class PermissionDeniedException extends TBLException {

	public PermissionDeniedException(String message) {
		super(message);
	}

	@Override
	protected Integer getCode() {
		return HttpServletResponse.SC_FORBIDDEN;
	}

	@Override
	protected TBLParentServlet.SERVLET_RESPONSE getServletResp() {
		return TBLParentServlet.SERVLET_RESPONSE.PERMISSION;
	}

	@Override
	protected String getSuggestion() {
		// Null here means this error carries no suggestion text.
		return null;
	}
	

}
