/*
 * Builds a Lucene dictionary index for the model named by the baseUri request parameter and marks
 * the result element with dictionaryCreated="true".
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.dictionary.LuceneDictionaryFactory;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;

public class CreateDictHandler extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp,
			Document doc) throws InterruptedException, TBLException {
		// The index target comes from this parameter, not from the session's selected base URI;
		// the session is not used.
		String baseUri = pp.getParameter("baseUri");		
		LuceneDictionaryFactory.get(TBL.createURI(baseUri), null).createIndex(false);		
		XMLHandlerUtil.getResultElement(doc).setAttribute("dictionaryCreated", "true");
	}
}
