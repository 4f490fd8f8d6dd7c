/*
 * Ends the current session only if its selected base URI starts with the temporary-session prefix;
 * any other session is left open and the refusal is written into the endSession result instead.
 */
package org.obtefen.server.handlers.impl;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Closes a session on a temporary model.
 * If successful, it returns &lt;result&gt;&lt;endSession sessionEnded=&quot;true&quot; /&gt;&lt;/result&gt;
 * If unsuccessful, it returns &lt;result&gt;&lt;endSession sessionEnded=&quot;false&quot; error=&quot;...&quot; /&gt;&lt;/result&gt;
 */
public class CloseTempSessionHandler extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session,
			IParameterProvider pp, Document doc) throws InterruptedException, DOMException, TBLException {
		Element result = XMLHandlerUtil.createResultElement(doc, "endSession");
		if(!session.getSelectedBaseURI().toString().startsWith(TBL.TEMP_SM_SESSION)) {
			result.setAttribute("sessionEnded", "false");
			result.setAttribute("error", "Not a temporary session");
		}
		else {
			// The reason is optional; when the client sends none, a fixed default message is
			// passed to the session manager.
			String reason = pp.getParameter("reason");
			if(reason==null) {
				reason = "Session terminated by the client";
			}
			// The result attribute is set only after endSession returns, so a failure there
			// reaches the caller as an exception rather than sessionEnded="false".
			TBL.getSessionManager().endSession(session, reason);
			
			result.setAttribute("sessionEnded", "true");
		}
	}

}
