/*
 * Test handler for the WAIT servlet outcome. It marks the result element with action="test" and
 * wait="true" and serializes the document in the usual way. It then throws a TBLIOException whose
 * sendError returns SERVLET_RESPONSE.WAIT instead of sending an error.
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.TBLIOException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.IHttpRequestPart;
import org.obtefen.server.servlet.IHttpResponsePart;
import org.obtefen.server.servlet.IPrintWriterProxy;
import org.obtefen.server.servlet.TBLParentServlet;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TestWaitHandler extends AbstractXMLHandler {

  @Override
  protected void specificHandleWithSession(
    ITBLGraphSession session,
    IParameterProvider pp,
    Document doc) throws InterruptedException, TBLException {
    Element resultElement = XMLHandlerUtil.getResultElement(doc);
    resultElement.setAttribute("action","test");
    resultElement.setAttribute("wait","true");
    
  }

  @Override
  protected void serializeDOM(
    IHttpRequestPart request, 
    IHttpResponsePart response, 
    Document doc,
    IPrintWriterProxy pw)
  throws TBLIOException {
    // The document is written before the throw, so the output already exists when the exception's
    // sendError chooses the WAIT outcome.
    super.serializeDOM(request, response, doc, pw);
    
    throw new TBLIOException("Testing WAIT command", new Exception())
    {
      @Override
      public TBLParentServlet.SERVLET_RESPONSE sendError(
        IHttpResponsePart response) {
        return TBLParentServlet.SERVLET_RESPONSE.WAIT;
      }
    };
  }

}
