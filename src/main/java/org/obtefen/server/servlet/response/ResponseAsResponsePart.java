/*
 * Writes the answer of a single request part straight into the HttpServletResponse. XML documents
 * go out as UTF-8 text/xml, and errors become a document holding one error element, with the HTTP
 * status taken from the code. The writer hands back the response's own PrintWriter. createError is
 * shared with WrapDocument, which appends the same element to a combined response instead.
 */
package org.obtefen.server.servlet.response;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletResponse;

import org.apache.xerces.dom.DocumentImpl;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.XMLOutput;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.IPrintWriterProxy;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The whole HTTP response as the response of a single request part
 * (a GET or form POST with one action).
 */
public class ResponseAsResponsePart implements IHttpResponsePart {

	/**
	 * An {@link IPrintWriterProxy} over a {@link PrintWriter}.
	 */
	public static class PrintWriterProxy implements IPrintWriterProxy {
		private final PrintWriter writer;

		public PrintWriterProxy(final PrintWriter writer) {
			this.writer = writer;
		}

		/**
		 * This closes the servlet response writer itself, so nothing more can be written to the
		 * response afterwards.
		 */
		public void close() {
			writer.close();
		}

		public PrintWriter getPrintWriter() {
			return writer;
		}

		public void print(final Object obj) {
			writer.print(obj);
		}

		public void println(final String str) {
			writer.println(str);
		}
	}

	private final HttpServletResponse response;

	public ResponseAsResponsePart(final HttpServletResponse response) {
		this.response = response;
	}

	/**
	 * @return the error element: type, message, suggestion and code as attributes
	 */
	public static Element createError(final Document doc, final String title, final String message,
			final String suggestion, final Integer code) {
		final Element error = doc.createElement("error");
		// Only type is set in every case; message, suggestion and code are left out when null, so
		// an error without a code carries no code attribute.
		error.setAttribute("type", title);
		if (message != null) {
			error.setAttribute("message", message);
		}
		if (suggestion != null) {
			error.setAttribute("suggestion", suggestion);
		}
		if (code != null) {
			error.setAttribute("code", code.toString());
		}
		return error;
	}

	public void addDoc(final Document doc) throws IOException {
		// The charset has to be set before getWriter is first called, otherwise the servlet writer
		// does not use UTF-8.
		response.setContentType("text/xml; charset=UTF-8");
		XMLOutput.printNode(doc, response.getWriter());
	}

	public void sendError(final String title, final String message, final String suggestion, final Integer code) {
		// The status is set before the body is written, because writing may commit the response,
		// after which a status change has no effect; with a null code the status stays at whatever
		// it already was.
		if (code != null) {
			response.setStatus(code);
		}
		final Document doc = new DocumentImpl();
		doc.appendChild(createError(doc, title, message, suggestion, code));
		try {
			addDoc(doc);
		} catch (final IOException e) {
			Log.logError("org.obtefen.server", "Could not send the error: " + message, e);
		}
	}

	public IPrintWriterProxy getWriter() throws IOException {
		// Each call wraps the same response writer in a new proxy.
		return new PrintWriterProxy(response.getWriter());
	}

	public void setContentType(final String contentType) {
		response.setContentType(contentType);
	}

	public void setCharacterEncoding(final String enc) {
		response.setCharacterEncoding(enc);
	}

}
