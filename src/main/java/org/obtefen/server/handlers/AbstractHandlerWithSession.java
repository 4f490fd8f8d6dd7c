/*
 * Base for handlers that work inside the current graph session. computeResponse builds an empty
 * response with newResponse, lets handleWithSession fill it using TBL's current session, and
 * returns it. Helpers resolve client node ids from request parameters into Jena nodes.
 */
package org.obtefen.server.handlers;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.jenax.model.RDFProperties;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.session.ITBLGraphSession;

public abstract class AbstractHandlerWithSession<ResponseType> extends AbstractHandler<ResponseType> {

    protected static <T extends RDFNode> T getRDFNode(IParameterProvider pp, String parameterName) {
    	String id = pp.getParameter(parameterName);
        // An absent parameter gives null without a session lookup.
        return id == null? null: getRDFNode(id);
    }

    protected static <T extends RDFNode> T getRDFNode(String id) {
		// The cast is unchecked, so a node of the wrong kind fails only at the caller's
		// assignment, with ClassCastException.
		return (T) TBL.getSession().getRDFNode(id);
	}

	protected static Resource getResource(IParameterProvider pp, String parameterName) {
		String id = pp.getParameter(parameterName);
        return id == null? null: getRDFNode(id);
	}
    protected Property getProperty(String propertyId) {
    	if (propertyId != null) {
    		return RDFProperties.asProperty(getRDFNode(propertyId));
    	}
    	return null;
	}

	@Override
	public ResponseType computeResponse(IHttpRequestPart request, IHttpResponsePart response)throws InterruptedException, TBLException{
		ResponseType answer = newResponse();
    	// The session is read from TBL at this point, so one must already be bound to the current
    	// request, matching needsSession returning true.
    	handleWithSession(TBL.getSession(), request, answer);
        return answer;
	}

	protected abstract void handleWithSession(ITBLGraphSession session, IParameterProvider pp, ResponseType answer) throws InterruptedException, TBLException;
	protected abstract ResponseType newResponse();

	/**
	 * @return true
	 */
	@Override
	public boolean needsSession() {
		return true;
	}
}
