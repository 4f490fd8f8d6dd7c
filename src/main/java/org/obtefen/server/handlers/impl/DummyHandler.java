/*
 * Request handler whose session step does nothing.
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;

public class DummyHandler extends AbstractXMLHandler {

	/**
	 * The body is empty, so the session, parameters and doc are ignored.
	 */
	@Override
	protected void specificHandleWithSession(ITBLGraphSession session,
			IParameterProvider pp, Document doc) throws InterruptedException {
	}

}
