package org.obtefen.server.handlers.impl;

import org.topbraid.core.TB;
import org.topbraid.core.change.ChangeOperation;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBL;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Rolls back the uncommitted changes of the current session and reports
 * the number of changes and triples rolled back.
 */
public class RollBackChangesHandler extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session,IParameterProvider pp, Document doc) {
		if (TB.hasNature(38)) {
			return; //only if NOT composer
		}
		final ChangeOperation[] changes = TBL.getSession().getUncommittedChanges();
		final int count = changes.length;
		final int triples = TBL.getSession().getTBLChangeEngine().rollBackChanges();
	
		final Element result = XMLHandlerUtil.createResultElement(doc, "rolledBackChanges");
		result.setAttribute("changes", "" + count);
		result.setAttribute("triples", "" + triples);
	}
}
