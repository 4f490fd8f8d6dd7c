/*
 * Answers one request by looking up the handler registered for the action name. Unknown actions,
 * and actions whose handler needs a session when none is given, are rejected before any work
 * starts. A given session is registered with TBL for the duration of handling and unregistered
 * afterwards. The handler first computes an answer object, then serializes it to the response
 * writer; with logging on, the action, handler class and request parameters are logged first.
 */
package org.obtefen.server.servlet;

import java.io.IOException;
import java.util.Iterator;

import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.TBLIOException;
import org.obtefen.server.handlers.AbstractHandler;
import org.obtefen.server.handlers.HandlerRegistry;
import org.obtefen.server.session.ITBLGraphSession;

/**
 * Responds to requests with the help of registered handlers.
 * 
 * More about handlers: {@see org.obtefen.server.handlers.HandlerRegistry}.
 * 
 * 
 */
class AbstractRequestDelegate {
	private <X> void handleRequest(final IHttpRequestPart request,
			final IHttpResponsePart response,
			final ITBLGraphSession session,
			final String action,
			final AbstractHandler<X> handler)
			throws InterruptedException, TBLException {
		if (TBL.isLogging()) {
			makeLogEntry(request, action, handler);
		}

		// Set before getWriter is called below, since the servlet API applies the encoding only to
		// writers obtained after it is set.
		response.setCharacterEncoding("UTF-8"); // XML data must be read as UTF-8

		// start computing the answer now, may last some time
		final X answer = handler.computeResponse(request, response);

		try {
			// The answer computed above is handed to the handler's own serializer; I/O failures
			// are rethrown as TBLIOException so callers only deal with TBL exceptions.
			handler.serializeResponse(request, response, answer, response.getWriter());
		} catch (final IOException e) {
			throw new TBLIOException(e.getMessage(), e);
		}
	}

	private void makeLogEntry(final IHttpRequestPart request, final String action,
			final AbstractHandler<? extends Object> handler) {
		Log.logInfo("org.obtefen.server",
				"-------------------------------------------------------");
		Log.logInfo("org.obtefen.server", "TBLServlet handles "
				+ action + " with "
				+ handler.getClass().getSimpleName());
		// all parameters:
		int count = 0;
		for (Iterator<String> e = request.listParameterNames(); e.hasNext();) {
			// The count is tested before it is incremented, so parameters are logged while it is 0
			// to 20 (21 entries) and the warning fires on the 22nd.
			if (count++ > 20) {
				Log.logWarning("org.obtefen.server",
						"More than 20 parameters, breaking", null);
				break;
			}
			final String key = e.next();
			Log.logInfo("org.obtefen.server",
					" - " + key + " = " + request.getParameter(key));
		}
	}

	protected void runActionHandler(final IHttpRequestPart request,
			final IHttpResponsePart response,
			final ITBLGraphSession session,
			final String action)
			throws TBLException, InterruptedException {
		// get handler for the action
		final AbstractHandler<? extends Object> handler = HandlerRegistry
		.getHandler(action);
		if (handler == null) {
			throw new BadRequestException(
					"we can't recognize the requested action: " + action);
		}
		// The session manager may know why the session went away; its message is preferred, with a
		// generic text when it returns null.
		if ((session == null) && handler.needsSession()) {
			String msg = TBL.getSessionManager().getObituary(request);
			if (msg == null) {
				msg = "no valid session found: maybe the server was restarted. Action: " + action;
			}
			throw new TBLException(msg);
		}

		// Unregistering in finally keeps registration and unregistration paired even when the
		// handler throws; both happen only for a non-null session.
		try {
			if (session != null) {
				TBL.registerSession(session);
			}
			handleRequest(request, response, session, action, handler);
		} finally {
			if(session != null) {
				TBL.unregisterSession();
			}
		}
	}
}
