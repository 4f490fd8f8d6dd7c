package org.obtefen.server.handlers;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import org.apache.xerces.dom.DocumentImpl;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.TBLIOException;
import org.obtefen.server.cursors.IOpenCursor;
import org.obtefen.server.servlet.HttpErrorException;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.IPrintWriterProxy;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class AbstractXMLHandler extends AbstractHandlerWithSession<Document> {

    @Override
	public void serializeResponse(IHttpRequestPart request, IHttpResponsePart response, Document doc, IPrintWriterProxy pw) throws InterruptedException, TBLIOException, HttpErrorException {
    	// Runs at serialization, after handling, so changes made while computing the response are
    	// included. The pending-change queues are drained before the document is written.
    	generalResponses(TBL.getSession(), request, doc);
        serializeDOM(request, response, doc, pw);
    }
    protected void appendError(String message, Document doc) {
    	Element element = XMLHandlerUtil.createResultElement(doc, "error");
		element.setAttribute("message", message );
	}

	@Override
	protected void handleWithSession(ITBLGraphSession session,IParameterProvider pp, Document doc) throws InterruptedException, TBLException {
		// Only providers that are IHttpRequestPart get the session attached; others are left
		// unchanged.
		if (pp instanceof IHttpRequestPart) {
			((IHttpRequestPart) pp).setSession(session);
		}

		// The returned element is not used; the call is made before the subclass runs.
		XMLHandlerUtil.getResultElement(doc);
		specificHandleWithSession(session, pp, doc);
	}

	protected abstract void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document answer) throws InterruptedException, DOMException, TBLException;

	@Override
	protected Document newResponse() {
		return new DocumentImpl();
	}
	/**
	 * @return true if the given cursor is expired (to which an error is appended to parent)
	 */
	protected boolean expiredCursor(Element parent, IOpenCursor cursor) {
		if (cursor.isExpired()) {
			// This error uses the attribute "msg", unlike appendError, which uses "message".
			Element elem = parent.getOwnerDocument().createElement("error");
			elem.setAttribute("msg", "cursorExpired");
			parent.appendChild(elem);
			return true;
		}
		return false;
	}

	protected Triple getTriple(IParameterProvider pp, int i) {
		// The one-element array serves as an out-parameter; its result is discarded here.
		boolean [] exists = new boolean[1];
		return getTriple(pp, i, exists);
	}
	/**
	 * @param pp the request parameters
	 * @param i  the sequence number of the three parameters that fits to the right of "subject" or "predicate" or "object" to form the parameter name
	 * @param exists array of 1 that is set if some part of the triple is present
	 */
	protected Triple getTriple(IParameterProvider pp, int i, boolean [] exists) {
		// Reset first so the flag reflects only this triple's three parameters.
		exists[0]=false;
		Node subject = getNode(pp, "subject"+i, exists);
		Node predicate = getNode(pp, "predicate"+i, exists);
		Node object = getNode(pp, "object"+i, exists);
		// Missing parts become Node.ANY wildcards. Example: for i=3 with only subject3 and object3
		// present, the pattern is (subject, ANY, object) and exists[0] is true.
		return Triple.create(subject, predicate, object);
	}
	private Node getNode(IParameterProvider pp, String param, boolean [] exists) {
		String id = pp.getParameter(param);
		if (id==null) {
			// An absent parameter is a wildcard and leaves the exists flag untouched.
			return Node.ANY;
		}
		exists[0]=true;
		return  getNodeFromId(id);
	}
	protected Node getNodeFromId(String id) {
		return TBL.getSession().getNode(id);
	}

}
