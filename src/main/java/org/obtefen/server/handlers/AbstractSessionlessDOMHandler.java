/*
 * Builds a fresh DOM document for each sessionless request and has a subclass fill it through
 * handle. computeResponse creates the document, passes the request to handle, then returns the
 * filled document. serializeResponse later writes that same document out with serializeDOM.
 */
package org.obtefen.server.handlers;

import org.apache.xerces.dom.DocumentImpl;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.TBLIOException;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.IPrintWriterProxy;
import org.w3c.dom.Document;

public abstract class AbstractSessionlessDOMHandler extends
		AbstractSessionlessHandler<Document> {

	@Override
	public final Document computeResponse(IHttpRequestPart request, IHttpResponsePart response) throws TBLException, InterruptedException {
		Document answer = newResponse();
		// The request itself is the parameter provider, so handle reads parameters directly from
		// it.
		handle(request, answer);
		return answer;
	}
	/**
	 * @param pp the request
	 * @param doc the xml document that will receive the response
	 */
	public abstract void handle(IParameterProvider pp, Document doc) throws TBLException, InterruptedException;

	@Override
	public void serializeResponse(IHttpRequestPart request, IHttpResponsePart response, Document answer, IPrintWriterProxy pw) throws TBLIOException {
		serializeDOM(request, response, answer, pw);
	}

	private Document newResponse() {
		return new DocumentImpl();
	}

}
