/*
 * Handles a request by passing the patternID parameter, read via getParameterNotNull, to the
 * session's abortPatternMatcher; nothing is added to doc here.
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

/**
 * Aborts a running pattern matcher.
 * The pattern is identified by its id.
 */
public class AbortPatternHandler  extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session,
			IParameterProvider pp, Document doc) throws InterruptedException,
			DOMException, TBLException {
		// Nothing here catches exceptions, so a TBLException or InterruptedException from the
		// lookup or the abort reaches the caller unchanged.
		session.abortPatternMatcher(getParameterNotNull(pp, "patternID"));
	}

}
