package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.shared.QueryStageException;

import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.cursors.OpenCursorManager;
import org.obtefen.server.cursors.OpenCursors;
import org.obtefen.server.cursors.SPARQLSelectCursor;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Answers a SPARQL select with a sparqlSelectResult element holding a vars list followed by
 * bindings. When max cuts the results short, the cursor stays open and its id is returned, so a
 * later request can fetch the rest.
 */
public class SPARQLSelectHandler extends AbstractXMLHandler {
	private static final String BASE_GRAPH = "baseGraph";
	private static final String MAX = "max";
	private static final String OPEN_CURSOR_ID = "openCursorId";
	private static final String QUERY = "query";

	/**
	 *
	 * @param session session whose model the result nodes are placed in
	 * @param cursor cursor to read the solutions from
	 * @param bindings destination of results
	 * @param max if -1, gets all
	 * @return true if the results are not complete and a cursor should be
	 *         returned to the client. (count isn't known for any results)
	 * @throws InterruptedException If the client cancelled the request
	 * @throws TBLException SPARQL query errors
	 */
	private boolean walkResultSet(ITBLGraphSession session,
			SPARQLSelectCursor cursor, Element bindings, int max) throws InterruptedException, TBLException {
		try {
			final List<String> vars = cursor.getResultVars();
			// i counts the solutions written in this call only. With max -1, or any other negative
			// max, i never equals max, so the loop ends only at the end of the cursor or on an
			// interrupt.
			int i = 0;
			for(; ! Thread.currentThread().isInterrupted(); i ++) {
				// The check runs before cursor.next(). So max 3 writes three bindings and returns
				// true without reading a fourth, even when no fourth exists. Max 0 returns true at
				// once.
				if(i == max) {
					// we know this result is a partial result
					// because there is more
					return true;
				}
				QuerySolution solution = cursor.next();
				if(solution == null) {
					// A null solution ends the walk; the return value is left to expiredCursor.
					return expiredCursor(bindings, cursor);
				}
				final Element binding = bindings.getOwnerDocument().createElement("binding");
				bindings.appendChild(binding);
				for(final Iterator<String> varIt = vars.iterator(); varIt.hasNext();) {
					final String var = varIt.next();
					String varname = var;
					// XML attribute names cannot start with ".", so ".x" is written as "v.x". The
					// var list below applies the same mapping, so the names match.
					if(var.startsWith(".")) {
						//make it safe for xml
						varname = "v" + var;
					}
					// the variable may be unbound in this solution
					RDFNode node = solution.get(var);
					// An unbound variable adds no attribute to this binding.
					if(node != null) {
						// FIXME shouldn't sparql make models internally?
						node = node.inModel(AbstractTBLSession.getModel(session));
						
						// TODO -- maybe the whole tag of values should be
						// inverted. it is awkward right now.
						binding.setAttribute(varname, XMLHandlerUtil.getNodeId(node));
					}
				}
				
			}
		} catch (QueryException e) {
			throw new RecoverableClientException(e);
		} catch (QueryStageException e) {
			throw new ConcurrentModificationException("Data was updated. Please refresh for current data.");
		}
		// Reached only when the thread was interrupted.
		throw new InterruptedException("SPARQLSelect request cancelled by...?");
	}

	@Override
	protected void specificHandleWithSession(final ITBLGraphSession session, final IParameterProvider pp, final Document doc) throws InterruptedException, DOMException, TBLException {
		Model queryModel;
		String openCursorId = null;
		final String partialQuery = pp.getParameter(QUERY);
				
		// Only the exact string "true" selects the base model; a missing or other value uses the
		// session model.
		if("true".equals(pp.getParameter(BASE_GRAPH))) {
			queryModel = session.getSelectedBaseModel();
		} else {
			queryModel = AbstractTBLSession.getModel(session);
		}
		
		final OpenCursorManager ocm = OpenCursors.getManager(session);

		final SPARQLSelectCursor cursor;
		// A query parameter always starts a new cursor and any openCursorId is ignored. Without
		// one, the request continues an already open cursor.
		if(partialQuery != null) {
			cursor = new SPARQLSelectCursor(queryModel, partialQuery, pp);
		} else {
			openCursorId = pp.getParameter(OPEN_CURSOR_ID);
			cursor = (SPARQLSelectCursor) ocm.get(openCursorId);
			if(cursor == null) {
				throw new IllegalArgumentException(
						"Called SPARQL select on cursor that isn't open: " + openCursorId);
			}
		}
		
		final Element sparqlSelectResult = XMLHandlerUtil.createResultElement(doc, "sparqlSelectResult");
		
		final Element bindings = doc.createElement("bindings");
		sparqlSelectResult.appendChild(bindings);
		int max = -1;
		final String maxString = pp.getParameter(MAX);
		if(maxString != null) {
			// A non-numeric max throws NumberFormatException before any result is read.
			max = Integer.parseInt(maxString);
		}
		if(walkResultSet(session, cursor, bindings, max)) {
			// not complete
			if(openCursorId == null) {
				// A cursor gets an id only the first time it is cut short; continuing requests
				// keep their existing id.
				openCursorId = ocm.add(cursor);
			}
			sparqlSelectResult.setAttribute(OPEN_CURSOR_ID, openCursorId);
		} else {
			// close open cursor, if there is one
			if(openCursorId != null) {
				// A finished cursor is dropped so its id no longer resolves.
				ocm.remove(openCursorId);
			}
		}

		// variables are added after walking the result set, placed before the bindings
		final Element vars = doc.createElement("vars");
		// Written after the walk but inserted before bindings, so clients see vars first.
		sparqlSelectResult.insertBefore(vars, bindings);
		for(final Iterator<String> it = cursor.getResultVars().iterator(); it.hasNext();) {
			String varName = it.next();
			if(varName.startsWith(".")) {
				//make it safe for xml
				varName = "v" + varName;
			}
			
			final Element var = doc.createElement("var");
			vars.appendChild(var);
			var.setAttribute("name", varName);
		}
	}
}
