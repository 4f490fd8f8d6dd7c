/*
 * Answers with a serverType result element whose type attribute is TBC when TB.hasNature(38) holds
 * and TBL otherwise, using no session or parameters.
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.TB;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.handlers.AbstractSessionlessDOMHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Determines the type of the TopBraid Server.
 * 
 * @see TB#hasNature(int)
 * @see TB
 */
public class GetServerTypeHandler extends AbstractSessionlessDOMHandler {

	@Override
	public void handle(IParameterProvider pp, Document doc) {
		Element element = XMLHandlerUtil.createResultElement(doc, "serverType");
		element.setAttribute("type", TB.hasNature(38) ? "TBC" : "TBL");
	}

}
