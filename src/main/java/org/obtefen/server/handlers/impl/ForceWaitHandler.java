package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.w3c.dom.Document;

/**
 * Handler for the forceWait command; always throws, as the command is not meant to reach it.
 */
public class ForceWaitHandler extends AbstractSessionlessDOMHandler {

	@Override
	public void handle(IParameterProvider pp, Document doc) {
		throw new IllegalStateException("forceWait action actually invoked - not intended.");
	}

}
