/*
 * Answers a find request for one or more numbered triple patterns, sending matching triples to the
 * client's memory in batches of at most max. run loops over the patterns and calls the overridable
 * findPattern for each. It adds a match element under completed for each pattern whose cursor has
 * nothing left. runQuery keeps an unfinished cursor in the session's OpenCursorManager, so a later
 * request can resume it by openCursorId.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.Model;

import java.util.Comparator;
import java.util.Iterator;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.iterator.PartiallySortingIterator;
import org.obtefen.server.TBLException;
import org.obtefen.server.cursors.FindSPOCursor;
import org.obtefen.server.cursors.IOpenCursor;
import org.obtefen.server.cursors.OpenCursorManager;
import org.obtefen.server.cursors.OpenCursors;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.session.TripleLabelComparator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FindSPOHandler extends AbstractXMLHandler {
	private static final String OPEN_CURSOR_ID = "openCursorId";

	/*
	 * Batch size used when partially sorting the found triples.
	 */
	public static int MAX_BATCH_SORT = 100;

	private static void createCompletedElement(Document doc, Element completed,
			ITBLGraphSession graphSession, Triple t) {
		XMLHandlerUtil.createTripleElement(completed, "match", t);
	}

	/**
	 * Returns true once max triples were accepted by sendAddedTripleToClient. Otherwise it returns
	 * what expiredCursor gives when next returns null. A negative max is never reached, so all
	 * triples are walked.
	 */
	private boolean walkResultSet(Element add, int max, FindSPOCursor cursor, ClientMemoryManager memory)
			throws InterruptedException {
		int sent = 0;

		while (!Thread.currentThread().isInterrupted()) {
			if (sent == max)
				return true;
			
			Triple t = cursor.next();
			if (t == null)
				return expiredCursor(add, cursor);
			if (memory.sendAddedTripleToClient(t))
				sent++;
		}

		throw new InterruptedException("FindSPO request cancelled by...?");
	}

	/**
	 * @param pp
	 * @throws InterruptedException 
	 * @throws TBLException 
	 */
	private void run(IParameterProvider pp, Document doc,
			Element add, Element completed, ITBLGraphSession session) throws InterruptedException, TBLException {

		String openCursorId = pp.getParameter(OPEN_CURSOR_ID);
		String listen = pp.getParameter("listen");

		ClientMemoryManager memory = session.getClientTriples();

		int i = 0;
		while (!Thread.currentThread().isInterrupted()) {
			//
			//GRAB PARAMS
			//
			Triple triple = getTriple(pp, i);
			if (i > 0 && triple.equals(Triple.ANY))
				// Our first is always an ANY, but after that stop when an ANY is found.
				break;
			
			// Without a maxN parameter the limit is -1, which means no batch limit and no sorting
			// in getCursor.
			int max = getIntParameter(pp, "max" + i, -1);
			
			Log.logDebug("org.obtefen.server", "Find SPO: <" + triple + "> max: " + max + " on " + session.getSelectedBaseURI());
			
			// The single listen value applies to every pattern: true starts listening on it, and
			// any other value stops it.
			if (listen != null) {
				modifyListening(triple, memory, "true".equals(listen));
			}

			//
			//RUN THE QUERY
			//
			IOpenCursor cursor = findPattern(pp, doc, add, completed, session, openCursorId, memory, triple, max);
			// A pattern is reported as completed only when its cursor has nothing left, even if it
			// was just registered after sending exactly max triples.
			if (!cursor.hasNext()) {
				if (cursor.isExpired())
					expiredCursor(add, cursor);
				createCompletedElement(doc, completed, session, triple);
			}
			i++;
		}
		// Checked only after all patterns were processed: cursor ids and listening are limited to
		// single-pattern requests.
		if (i > 1 && (openCursorId != null || listen != null))
			throw new IllegalArgumentException("Cannot have an openCursorId or a listen parameter on a findSPO with more than 1 item");
	}

	/**
	 * Runs the find for a single triple pattern; overridden by FindGridSPOHandler.
	 * @throws TBLException 
	 */
	protected IOpenCursor findPattern(
			IParameterProvider pp, Document doc, Element add,
			Element completed, ITBLGraphSession session, String openCursorId,
			ClientMemoryManager memory, Triple t, int max)
			throws InterruptedException, TBLException {
		
		return runQuery(doc, add, completed, session, max, t, memory, openCursorId);
	}
	
	private void modifyListening(Triple t, ClientMemoryManager memory, boolean add) {
		if (add) {
			memory.startListening(t);
		} else {
			memory.stopListening(t);
		}
	}
	
	/**
	 * If walkResultSet stopped at max, a new cursor is registered, and its id, new or given, goes
	 * on the add element. Otherwise a resumed cursor is removed, and a new exhausted cursor is
	 * never registered.
	 */
	private IOpenCursor runQuery(Document doc, Element add, Element completed, 
									ITBLGraphSession session, int max, Triple triple, 
									ClientMemoryManager memory, String openCursorId) throws InterruptedException {
		//
		//RUN THE QUERY
		//
		Model model = AbstractTBLSession.getModel(session);
		OpenCursorManager ocm = OpenCursors.getManager(session);
		FindSPOCursor cursor = getCursor(session, max, triple, openCursorId, model, ocm);
		
		if (walkResultSet(add, max, cursor, memory)) {
			if (openCursorId == null) {
				openCursorId = ocm.add(cursor);
			}
			add.setAttribute(OPEN_CURSOR_ID, openCursorId);
		} else if (openCursorId != null) {
			ocm.remove(openCursorId);
		}
		return cursor;
	}

	private FindSPOCursor getCursor(ITBLGraphSession session, int max,Triple triple, 
			String openCursorId, Model model, OpenCursorManager ocm) {
		FindSPOCursor cursor;
		// A resumed cursor must be a FindSPOCursor, and an unknown id throws
		// IllegalArgumentException.
		if (openCursorId != null) {
			cursor = (FindSPOCursor) ocm.get(openCursorId);
			if (cursor == null) {
				throw new IllegalArgumentException("Called FindSPO on cursor that isn't open: " + openCursorId);
			}
		} else {
			final Iterator<Triple> found = model.getGraph().find(triple);
			Iterator<Triple> triples;
			// With a limit, the graph's matches pass through a PartiallySortingIterator using
			// TripleLabelComparator and batch size MAX_BATCH_SORT. Without one, the graph's own
			// order is kept.
			if (max >= 0) {
				final Comparator<Triple> comparator = new TripleLabelComparator(session);
				triples = new PartiallySortingIterator<Triple>(found, comparator, MAX_BATCH_SORT);
			} else {
				triples = found;
			}
			cursor = new FindSPOCursor(triples);
		}
		return cursor;
	}

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, TBLException {
		Element updateRDF = XMLHandlerUtil.createResultElement(doc, "updateRDF");

		Element add = doc.createElement("add");
		updateRDF.appendChild(add);
		updateRDF.setAttribute("clientSessionId", session.getSessionId());

		Element completed = doc.createElement("completed");
		
		run(pp, doc, add, completed, session);
		
		// The add element is always in the result, while completed appears only when some pattern
		// completed.
		if (completed.hasChildNodes())
			updateRDF.appendChild(completed);
	}
}
