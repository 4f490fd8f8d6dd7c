/*
 * Error type for problems the client is told about while the session continues. getMessage appends
 * the cause's message with leading fully qualified exception-name prefixes removed. createMsg
 * writes an error result element carrying the message into a DOM document. An arbitrary recovered
 * object can ride along, and the servlet response kind is RECOVERABLE with no code or suggestion.
 * main prints sample messages.
 */
package org.obtefen.server.servlet;

import java.io.IOException;
import java.util.regex.Pattern;

import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * exceptions that the client should be told about, but that do not terminate
 * the session
 * 
 * this exception class is intended as a superclass for all those problems which
 * the user can possibly recover from.
 * 
 * 
 */
public class RecoverableClientException extends TBLException {
	/**
	 * Anchored at the start and repeated zero or more times, so
	 * "java.lang.IllegalArgumentException: bad" becomes "bad"; names with fewer than two dots or
	 * not ending in "Exception: " are left alone, and with no match the string is unchanged.
	 */
	@SuppressWarnings("all")
	private static Pattern initialExceptionMsg = Pattern
			.compile("^([a-zA-Z0-9]+[.][a-zA-Z0-9]+[.][a-zA-Z0-9.]*Exception: )*");

	public static boolean createMsg(final Document doc, final String msg)
			throws DOMException {
		// Returns true in every case; failures surface only as DOMException.
		final Element error = XMLHandlerUtil.createResultElement(doc, "error");
		error.setAttribute("error", "true");
		error.setAttribute("message", msg);
		return true;
	}
	
	public static void main(String args[]) {
		// IOException built from a cause takes the cause's toString as its message, so the last
		// print ends in ". Reason: bad".
		Exception e = new IOException(new IllegalArgumentException("bad", new RuntimeException(new IOException("foo"))));
		System.err.println(e.getMessage());
		System.err.println(new RecoverableClientException(e).getMessage());
		RecoverableClientException ex = new RecoverableClientException("oopps", e);
		System.err.println(ex.getMessage());
	}

	private static String formatMessage(final String originalMsg) {
		// A null cause message passes through as null, and getMessage then appends the text
		// "null".
		if (originalMsg == null) {
			return null;
		}
		return initialExceptionMsg.matcher(originalMsg).replaceFirst("");
	}


	private Object recoveredObject;

	public RecoverableClientException(final String message, final Throwable cause) {
		super(message, cause);
	}

	public RecoverableClientException(final Throwable cause) {
		super(cause);
	}

	protected RecoverableClientException(final String msg) {
		super(msg);
	}

	@Override
	@SuppressWarnings("all")
	public String getMessage() {
		String reason = "";
		// Without a cause, the message is returned unchanged.
		if (super.getCause() != null) {
			reason = ". Reason: "
					+ formatMessage(super.getCause().getMessage());
		}
		return super.getMessage() + reason;
	}

	public Object getRecoveredObject() {
		return recoveredObject;
	}

	public void setRecoveredObject(final Object recoveredObject) {
		this.recoveredObject = recoveredObject;
	}

	@Override
	protected Integer getCode() {
		// No additional information need for this Exception
		return null;
	}

	@Override
	protected TBLParentServlet.SERVLET_RESPONSE getServletResp() {
		return TBLParentServlet.SERVLET_RESPONSE.RECOVERABLE;
	}

	@Override
	protected String getSuggestion() {
		return null;
	}
}
