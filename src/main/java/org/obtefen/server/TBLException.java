package org.obtefen.server;

import org.topbraid.eclipsex.log.Log;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.TBLParentServlet;

public class TBLException extends AbstractTBLException {

	/**
	 * Create a {@code TBLException} for the given (runtime)exception
	 *
	 * Nested {@code TBLException}s are unwrapped through their causes, and a new
	 * {@code TBLException} is created for the first cause that is not a {@code TBLException},
	 * or for the innermost {@code TBLException} if it has no cause.
	 * @param throwable
	 * @return a new {@code TBLException} wrapping the first non-{@code TBLException} cause of {@code throwable},
	 * or its innermost {@code TBLException}
	 */
	public static TBLException createTBLException(Throwable throwable)
	{
		// TBLException(TBLException(IOException)) yields a new TBLException wrapping the
		// IOException; a TBLException with no cause is wrapped itself.
		while (throwable instanceof TBLException && throwable.getCause() != null)
		{
			throwable = throwable.getCause();
		}
		return new TBLException(throwable);
	}

	public TBLException(String msg) {
		super (msg);
	}

	public TBLException(String message, Throwable cause) {
		super (message, cause);
	}

	public TBLException(Throwable cause) {
		super (cause);
	}

	@Override
	public TBLParentServlet.SERVLET_RESPONSE sendError(IHttpResponsePart response) {
		// The error is logged with this exception's stack trace before the response is sent.
		Log.logError("org.obtefen.server", "TBLException. Message: " + getMessage(), this);
		return super.sendError(response);
	}

	@Override
	protected TBLParentServlet.SERVLET_RESPONSE getServletResp() {
		// Every TBLException maps to the ERROR servlet response.
		return TBLParentServlet.SERVLET_RESPONSE.ERROR;
	}


	@Override
	protected String getSuggestion() {
		return "Please refresh your browser";
	}

}
