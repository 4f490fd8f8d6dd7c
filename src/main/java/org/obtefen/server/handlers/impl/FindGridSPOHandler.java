/*
 * Returns, for each triple matching a pattern, the values of extra grid properties requested by
 * the client. The grid properties come from numbered request parameters and become one SPARQL
 * SELECT with an OPTIONAL clause per property. The query runs through a FindGridSPOCursor that can
 * stay open between requests under an id. walkResultSet turns each solution back into the pattern
 * triple plus one triple per bound grid value. runQuery then keeps or drops the cursor depending
 * on whether the batch limit was reached.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.query.QueryException;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.shared.QueryStageException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.topbraid.core.util.IParameterProvider;
import org.obtefen.server.TBLException;
import org.obtefen.server.cursors.FindGridSPOCursor;
import org.obtefen.server.cursors.IOpenCursor;
import org.obtefen.server.cursors.OpenCursorManager;
import org.obtefen.server.cursors.OpenCursors;
import org.obtefen.server.dictionary.AbstractModelDict;
import org.obtefen.server.servlet.RecoverableClientException;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FindGridSPOHandler extends FindSPOHandler {
	
	private static final String OPEN_CURSOR_ID = "openCursorId";
	/**
	 * Names the two variable positions of the main triple. toString gives the variable text, used
	 * both alone and as the prefix of a grid variable, so a grid property with local name label
	 * binds ?objectlabel or ?subjectlabel. getInverse picks the other position when the pattern
	 * fixes this one.
	 */
	enum SPO {
		SUBJECT { 
			SPO getInverse() {
				return OBJECT;
			}
			public String toString() {
				return "?subject";
			}
		},
		OBJECT {
			SPO getInverse() {
				return SUBJECT;
			}
			public String toString() {
				return "?object";
			}			
		};
		/**
		 * @return the opposite of the SPO object on which it is called
		 */
		abstract SPO getInverse();
	}

	/******************************************************************************
	 * 
	 * QUERY CURSORS / TRIPLE EMITTING
	 * 
	 ******************************************************************************/
	private boolean walkResultSet(Element add, int max, FindGridSPOCursor cursor, ClientMemoryManager memory) throws InterruptedException, TBLException {
		// Returns true once max pattern triples were counted, which keeps the cursor open, and
		// otherwise returns what expiredCursor gives when the cursor runs dry. Only pattern
		// triples for which sendAddedTripleToClient returns true count toward max. Grid triples
		// are sent but never counted. A negative max is never reached, so the whole result is
		// walked.
		try {
			int i = 0;
	
			while (!Thread.currentThread().isInterrupted()) {
				if (i == max) {
					return true;
				}
				QuerySolution solution = cursor.next();
				if (solution == null) {
					return expiredCursor(add, cursor);
				}
				Triple currentSPOTriple = solutionTriple(cursor.getTriple(), solution);
				if (memory.sendAddedTripleToClient(currentSPOTriple)) {
					i++;
				}
				Iterator<Node> gridPropertyIt = cursor.getGridPropertiesIter();
				while(gridPropertyIt.hasNext()) {
					Node gridProperty = gridPropertyIt.next();
					String gridPropLocalName = AbstractModelDict.getRealLocalName(gridProperty.getURI());
					// A null means that property's OPTIONAL clause bound nothing for this
					// solution, so no grid triple is sent for it.
					Node object = getGridValueOrSPO(cursor.getTriple().getObject().equals(Node.ANY), SPO.OBJECT, solution, gridPropLocalName);
					if(object==null) continue;
					// With an empty suffix this reads the main variable the OPTIONAL clause hangs
					// from: ?subject when the subject is open, else ?object.
					Node subject = getGridValueOrSPO(cursor.getTriple().getSubject().equals(Node.ANY), SPO.SUBJECT, solution, "");
					memory.sendAddedTripleToClient(Triple.create(subject, gridProperty, object));
				}
			}
		} catch (QueryException e) {
			throw new RecoverableClientException(e);
		} catch (QueryStageException e) {
			// the cursor can no longer be read: expire it and report it as expired
			cursor.expire();
			return expiredCursor(add, cursor);
		}
		throw new InterruptedException("SPARQLSelect request cancelled by...?");
	}

	private Triple solutionTriple(Triple triple, QuerySolution s) {
		Node subject = getNodeFromSolutionOrSPO(s, triple.getSubject(), "subject");
		Node predicate = getNodeFromSolutionOrSPO(s, triple.getPredicate(), "predicate");
		Node object = getNodeFromSolutionOrSPO(s, triple.getObject(), "object");
		return Triple.create(subject,predicate,object);
	}
	
	private Node getNodeFromSolutionOrSPO(QuerySolution s, Node patternNode, String varName) {
		if(patternNode.equals(Node.ANY)){
			return s.get(varName).asNode();
		}else{
			return patternNode;
		}
	}
	/**
	 * Example: for pattern (<s>, ANY, ANY) and property label, the object comes from ?objectlabel
	 * and the subject from ?object, so the emitted triple is (object value, label, grid value).
	 */
	private Node getGridValueOrSPO(boolean isAny, SPO spo, QuerySolution s, String varGridName) {
		/*
		 * When the main node is ANY the value is read from the variable of the same kind,
		 * otherwise from the inverse variable (see mainVarOrGridVar in getQuery).
		 * Values bound inside an OPTIONAL clause may be missing, in which case null is returned.
		 */
		if(isAny){
			RDFNode value = s.get(spo + varGridName);
			return value == null ? null : value.asNode();
		}else{
			RDFNode rdfNode = s.get(spo.getInverse() + varGridName);
			if(rdfNode==null) return null;
			return rdfNode.asNode();
		}		
	}

	/**
	 * Reads the grid properties and, for a new cursor, builds the query before running it.
	 */
	@Override
	protected IOpenCursor findPattern(IParameterProvider pp, Document doc, Element add, Element completed, ITBLGraphSession session,
			String openCursorId, ClientMemoryManager memory, Triple triple, int max) throws InterruptedException,
			TBLException {
		// Grid properties are read on every call, also when resuming. For an existing cursor the
		// query string stays empty and getCursor ignores it.
		List<Node> gridProperties = getGridProps(pp);
		String queryString = "";
		if (openCursorId == null) {
			queryString = getQuery(gridProperties, triple);
		}
		return runQuery(doc, add, completed, session, max, triple, memory, openCursorId, queryString,pp,gridProperties);
		
	}

	/**
	 * Reads gridProperty0, gridProperty1 and so on up to the first missing index, so a gap ends
	 * the list. With none, the query has no OPTIONAL clauses.
	 */
	private List<Node> getGridProps(IParameterProvider pp) {	
		List<Node> gridProperties = new ArrayList<Node>();
		int j = 0;
		String gridProperty = pp.getParameter("gridProperty" + j++);
		while (gridProperty != null) {
			gridProperties.add(getNodeFromId(gridProperty));
			gridProperty = pp.getParameter("gridProperty" + j++);
		}
		return gridProperties;
	}
	
	/**
	 * For pattern (ANY, <p>, ANY) and one grid property g with local name label, this builds
	 * SELECT * WHERE { ?subject <p> ?object . OPTIONAL { ?subject <g> ?objectlabel } . }, spacing
	 * aside.
	 */
	private String getQuery(List<Node> gridProperties, Triple t) {
		StringBuilder query = new StringBuilder();
		query.append(" SELECT * WHERE { ");
		query.append(nodeOrVariable(SPO.SUBJECT.toString(), t.getSubject()));
		query.append(nodeOrVariable("?predicate", t.getPredicate()));
		query.append(nodeOrVariable(SPO.OBJECT.toString(), t.getObject()));
		query.append(" . ");
		for(Node property : gridProperties){
			// The local name becomes a variable suffix, so it must hold only letters, digits and
			// underscores, or the call throws IllegalArgumentException.
			String propName = checkVarSuffix(AbstractModelDict.getRealLocalName(property.getURI()));
			
			// The clause hangs from ?subject when the subject is ANY, else from ?object. Its value
			// variable is ?object plus the suffix when the object is ANY, else ?subject plus the
			// suffix.
			query.append("OPTIONAL { "+ mainVarOrGridVar(t.getSubject(), SPO.SUBJECT,"" ) + " " 
								+ iriRef(property)  + " " + mainVarOrGridVar(t.getObject(), SPO.OBJECT, propName) + "} . ");
		}
		query.append(" }");
		return query.toString();
	}
	
	private String nodeOrVariable(String varName, Node node) {
		String result;
		if(node.equals(Node.ANY)) 
			result = varName; 
		else 
			result = iriRef(node);
		return result + " ";
	}

	/**
	 * Throws IllegalArgumentException for a space, a control character or any of <>"{}|^`\ in the
	 * URI before wrapping it in angle brackets.
	 */
	private static String iriRef(Node node) {
		String uri = node.getURI();
		for (int i = 0; i < uri.length(); i++) {
			char c = uri.charAt(i);
			if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
				throw new IllegalArgumentException("Invalid URI: " + uri);
			}
		}
		return "<" + uri + ">";
	}

	private static String checkVarSuffix(String name) {
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			if (!Character.isLetterOrDigit(c) && c != '_') {
				throw new IllegalArgumentException("Invalid grid property name: " + name);
			}
		}
		return name;
	}

	private String mainVarOrGridVar(Node node, SPO spo, String gridProperty) {
		String result;
		if(node.equals(Node.ANY))
			result = spo + gridProperty;
		else 
			result = spo.getInverse()+ gridProperty ;
		return result + " ";
	}


	private IOpenCursor runQuery(Document doc, Element add, Element completed,
			ITBLGraphSession session, int max, Triple triple,
			ClientMemoryManager memory, String openCursorId, String queryString, IParameterProvider pp, List<Node> gridProperties) throws InterruptedException, TBLException, DOMException {
		//
		//RUN THE QUERY
		//
		Model model = AbstractTBLSession.getModel(session);
		OpenCursorManager ocm = OpenCursors.getManager(session);
		FindGridSPOCursor cursor = 
			getCursor(session, openCursorId, model, queryString, pp, triple,gridProperties);	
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
	
	/**
	 * A stored cursor is cast to FindGridSPOCursor, and an unknown id throws
	 * IllegalArgumentException.
	 */
	private FindGridSPOCursor getCursor(ITBLGraphSession session,
			String openCursorId, Model model, String partialQuery, IParameterProvider pp, Triple triple, 
			List<Node> gridProperties) {
		FindGridSPOCursor cursor;

		if (openCursorId == null) {
			cursor = new FindGridSPOCursor(model,partialQuery, pp, triple,gridProperties);
		} else {
			OpenCursorManager ocm = OpenCursors.getManager(session);
			cursor = (FindGridSPOCursor) ocm.get(openCursorId);
			if (cursor == null) {
				throw new IllegalArgumentException("Called findGridSPO on cursor that isn't open: " + openCursorId);
			}
		}
		return cursor;
	}
}
