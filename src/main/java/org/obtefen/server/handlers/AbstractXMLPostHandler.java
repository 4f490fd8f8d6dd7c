/*
 * Turns the parameter-based session hook into one that takes the request's XML body. The final
 * override checks that the provider is a WrapDocument, unwraps it with asXML, and hands the
 * element to the abstract overload along with the answer document.
 */
package org.obtefen.server.handlers;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.servlet.HttpErrorException;
import org.obtefen.server.servlet.response.WrapDocument;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractXMLPostHandler extends AbstractXMLHandler {
    /** 
     * Passes the XML body of the request on; only WrapDocument requests are accepted.
     */
	@Override
	protected final void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document answer) throws InterruptedException, HttpErrorException {
		// Any other provider, such as plain query parameters, fails with IllegalStateException,
		// not HttpErrorException.
		if (!(pp instanceof WrapDocument)) {
			throw new IllegalStateException("it is only supported with POST requests and application/xml");
		}
		specificHandleWithSession(session, ((WrapDocument)pp).asXML(), answer);
	}

	protected abstract void specificHandleWithSession(ITBLGraphSession session, Element xml, Document doc) throws InterruptedException, HttpErrorException;
}
