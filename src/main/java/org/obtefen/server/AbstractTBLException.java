/*
 * Base exception that reports itself as an HTTP error: sendError asks the subclass hooks for the
 * response kind, suggestion and code, writes them with the message to the response part, then
 * returns that response kind to the caller.
 */
package org.obtefen.server;

import org.topbraid.core.TBException;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.TBLParentServlet;

public abstract class AbstractTBLException extends TBException {
    public AbstractTBLException(final String msg) {
        super(msg);
    }
    public AbstractTBLException(final String message, final Throwable cause) {
        super(message, cause);
    }
    public AbstractTBLException(final Throwable cause) {
        super(cause);
    }

    /**
     * getServletResp must return a non-null value here, because its error type is read before
     * anything is sent.
     */
    public TBLParentServlet.SERVLET_RESPONSE sendError(final IHttpResponsePart response) {
        final TBLParentServlet.SERVLET_RESPONSE servletResp = getServletResp();
        response.sendError(servletResp.getErrorType(), getMessage(), getSuggestion(), getCode());
        return servletResp;
    }

    /**
     * These hooks default to null, and sendError passes null on unchanged; subclasses override
     * them to add a suggestion, code or response kind.
     */
    protected String getSuggestion() {
        return null;
    }

    protected Integer getCode() {
        return null;
    }

    protected TBLParentServlet.SERVLET_RESPONSE getServletResp() {
        return null;
    }
}
