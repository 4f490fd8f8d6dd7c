/*
 * Adapts a plain servlet request to IHttpRequestPart by passing parameter lookups straight
 * through. Setting a session does nothing here, and it never waits for earlier requests.
 */
package org.obtefen.server.servlet;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;

public class RequestAsRequestPart implements IHttpRequestPart {
	private final HttpServletRequest request;

	public RequestAsRequestPart(final HttpServletRequest req) {
		this.request = req;
	}

	public HttpServletRequest getFullRequest() {
		return request;
	}

	public String getParameter(final String key) {
		return request.getParameter(key);
	}

	public String[] getParameterValues(final String key) {
		return request.getParameterValues(key);
	}

	public Iterator<String> listParameterNames() {
		// Copies the names into a list, so callers get an Iterator over a snapshot rather than the
		// request's Enumeration.
		final List<String> names = new LinkedList<String>();
		for (final Enumeration<String> e = request.getParameterNames(); e
				.hasMoreElements();) {
			final String name = e.nextElement();
			names.add(name);
		}
		return names.iterator();
	}

	public void setSession(final ITBLGraphSession modelSession) {
		// session is already set
	}

	/**
	 * Always answers CURRENT at once, so no ordering against other requests is imposed.
	 */
	public ClientApplicationSession.Wait waitForEarlierRequests(final ITBLGraphSession session) {
		// don't wait
		return ClientApplicationSession.Wait.CURRENT;
	}

}
