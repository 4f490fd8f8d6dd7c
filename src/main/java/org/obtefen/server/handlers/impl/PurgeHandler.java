/*
 * Removes from the client's memory the triples matching each numbered pattern of the request, and
 * reports a purge element with complete set to true.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Triple;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Clears Client's Memory.
 *
 */
public class PurgeHandler extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException {
		Element purge = XMLHandlerUtil.createResultElement(doc, "purge"); 
		purge.setAttribute("complete", "true");

		ClientMemoryManager memory = session.getClientTriples();

		int i = 0;
		// Interruption ends the loop without an error, so later patterns may be skipped while
		// complete was already set to true.
		while (!Thread.currentThread().isInterrupted()) {
			Triple t = getTriple(pp, i);
			if (i > 0 && t.equals(Triple.ANY))
				// Our first is always an ANY, but after that stop when an ANY is found.
				break;
			
			memory.removeMatching(t);
			i++;
		}
	}
}
