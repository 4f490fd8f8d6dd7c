/*
 * Throws an exception chosen by the "typeOfTest" request parameter and never writes to the
 * response document.
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.users.PermissionDeniedException;
import org.w3c.dom.Document;

public class TestErrorHandler extends AbstractXMLHandler {
  @Override
  protected void specificHandleWithSession(
    ITBLGraphSession session,
    IParameterProvider pp,
    Document doc) throws InterruptedException, TBLException {
    String type = pp.getParameter("typeOfTest");
    
    if("recoverable".equals(type)) {
      throw new RecoverableClientException(new Exception("this is a test: RecoverableClientException"));
    }
    if("permission".equals(type)) {
      throw new PermissionDeniedException("this is a test: PermissionDeniedException");
    }
    if("error".equals(type)) {
      throw new TBLException("this is a test: TBLException");
    }
    // A missing or unknown type ends here, null included, because each equals call is made on the
    // literal and so never throws on null.
    throw new TBLException("we can't recognize the type of error you're testing");
  }

}
