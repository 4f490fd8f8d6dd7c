package org.obtefen.server.servlet.response;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.obtefen.server.servlet.HttpErrorException;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.IPrintWriterProxy;
import org.obtefen.server.servlet.NameIterator;
import org.obtefen.server.session.ClientApplicationSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * One part of an XML POST: the request element (its attributes are the parameters)
 * and the place of its answer, a child of the root of the combined response.
 */
public class WrapDocument implements IHttpRequestPart, IHttpResponsePart {
	private final HttpServletRequest request;
	private final Element xml;
	private final Long requestId;
	private final Element responseRoot;
	private ITBLGraphSession session;

	/**
	 * @param request the whole HTTP request
	 * @param xml the element of this part
	 * @param requestId the id of the &lt;requests&gt; element, or null if it has none
	 * @param responseRoot the root of the combined response, which receives this part's answer
	 */
	public WrapDocument(final HttpServletRequest request, final Element xml, final Long requestId,
			final Element responseRoot) {
		this.request = request;
		this.xml = xml;
		this.requestId = requestId;
		this.responseRoot = responseRoot;
	}

	/**
	 * @return the element of this part
	 */
	public Element asXML() {
		return xml;
	}

	public HttpServletRequest getFullRequest() {
		return request;
	}

	public String getParameter(final String key) {
		return xml.hasAttribute(key) ? xml.getAttribute(key) : null;
	}

	public String[] getParameterValues(final String key) {
		final String value = getParameter(key);
		return value == null ? null : new String[] { value };
	}

	public Iterator<String> listParameterNames() {
		return new NameIterator(xml.getAttributes());
	}

	public void setSession(final ITBLGraphSession modelSession) {
		session = modelSession;
	}

	/**
	 * @return the session a handler set with {@link #setSession(ITBLGraphSession)}, or null
	 */
	public ITBLGraphSession getSession() {
		return session;
	}

	public ClientApplicationSession.Wait waitForEarlierRequests(final ITBLGraphSession s)
			throws InterruptedException, HttpErrorException {
		if (s == null || requestId == null) {
			return ClientApplicationSession.Wait.CURRENT;
		}
		return s.getClientSession().waitForEarlierRequests(requestId);
	}

	public void addDoc(final Document doc) {
		final Document out = responseRoot.getOwnerDocument();
		responseRoot.appendChild(out.importNode(doc.getDocumentElement(), true));
	}

	public void sendError(final String title, final String message, final String suggestion, final Integer code) {
		responseRoot.appendChild(ResponseAsResponsePart.createError(responseRoot.getOwnerDocument(),
				title, message, suggestion, code));
	}

	/**
	 * @return a writer whose text goes into the combined response
	 */
	public IPrintWriterProxy getWriter() {
		return new ResponseAsResponsePart.PrintWriterProxy(new PrintWriter(new Writer() {
			@Override
			public void write(final char[] cbuf, final int off, final int len) {
				final Document out = responseRoot.getOwnerDocument();
				responseRoot.appendChild(out.createTextNode(new String(cbuf, off, len)));
			}

			@Override
			public void flush() throws IOException {
				// nothing buffered
			}

			@Override
			public void close() throws IOException {
				// the combined response is written by the servlet
			}
		}));
	}

	public void setContentType(final String contentType) {
		// the servlet sets the content type of the combined response
	}

	public void setCharacterEncoding(final String enc) {
		// the servlet writes the combined response as UTF-8
	}

}
