package org.obtefen.server.handlers.impl;

import org.topbraid.core.TBException;
import org.topbraid.core.change.ChangeOperation;
import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Asks the server to commit all buffered changes.
 * Result:  returns a &lt;committedChanges&gt; element with the number of committed triples and changes.
 * If the commit fails with a recoverable error after committing, a message about it is added to the result as well;
 * any other failure is the request's error.
 */
public class CommitChangesHandler  extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp,
			Document doc) throws TBLException {
		Element result = XMLHandlerUtil.createResultElement(doc, "committedChanges");
		// Read before committing, so the changes attribute counts what was pending when the commit
		// started.
		ChangeOperation[] changes = session.getUncommittedChanges();
		
		int triplesCount;
		try {
			triplesCount = session.getTBLChangeEngine().commitChanges(null);
		} catch (TBException e) {
			// The commit counts as partly successful only when the exception is recoverable and
			// carries a triple count.
			if (!(e instanceof RecoverableClientException) || ((RecoverableClientException) e).getRecoveredObject() == null) {
				// no count of committed triples to report: the failure is the answer
				throw e instanceof TBLException ? (TBLException) e : new TBLException(e);
			}
			RecoverableClientException recoverable = (RecoverableClientException)e;
			// The recovered object must be the Integer count of committed triples.
			triplesCount = ((Integer)recoverable.getRecoveredObject()).intValue();
			// The recovery message goes into the document next to the committedChanges result.
			RecoverableClientException.createMsg(doc, recoverable.getMessage());			
		}		
		result.setAttribute("triples", String.valueOf(triplesCount));
		result.setAttribute("changes", String.valueOf(changes.length));
	}

}
