/*
 * Registers the request's triple patterns with a new pattern matcher of the session and sends the
 * triples it matches to the client's memory. The matcher is kept only when some pattern listens.
 * Its id goes on the result as patternID. Ids beginning with ? resolve to variables of the
 * session's current matcher.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.util.Set;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.jenax.pattern.GraphPatternMatcher;
import org.topbraid.jenax.pattern.IGraphAddListener;
import org.obtefen.server.TBL;
import org.obtefen.server.TBLException;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.handlers.XMLHandlerUtil;
import org.obtefen.server.session.ClientMemoryManager;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Document;

public class PatternHandler extends AbstractXMLHandler {

	@Override
	protected void specificHandleWithSession(ITBLGraphSession session, IParameterProvider pp, Document doc) throws InterruptedException, TBLException {
		int i = 0;
		
		String patternMatcherID = session.newPatternMatcherID();
		
		final GraphPatternMatcher graphPatternMatcher = session.getGraphPatternMatcher(patternMatcherID);
		
		XMLHandlerUtil.getResultElement(doc).setAttribute("patternID", patternMatcherID);
		
		while (!Thread.currentThread().isInterrupted()) {
			// Patterns are indexed from 0, and unlike FindSPOHandler even the first one ends the
			// loop when it is ANY, leaving the matcher empty.
			Triple triple = getTriple(pp, i);
			if (triple.equals(Triple.ANY))
				// stop at the first ANY
				break;
			
			final boolean omit = getBooleanParameter(pp, "omit" + i);
			boolean listen = getBooleanParameter(pp, "listen" + i);
			// min and max default to 1, and a negative max means no upper bound. A non-numeric
			// value throws NumberFormatException.
			int min = Integer.parseInt(getParameterOrDefault(pp, "min" + i, "1"));
			int max = Integer.parseInt(getParameterOrDefault(pp, "max" + i, "1"));
			if (max < 0)
				max = Integer.MAX_VALUE;
			
			graphPatternMatcher.addPatternMatch(triple, listen, omit, min, max);
			i++;
		}
		
		/*
		 * While any pattern is listening, triples added later are forwarded to the client.
		 */
		final ClientMemoryManager memory = session.getClientTriples();
		if (graphPatternMatcher.hasListeningMatch()) {
			graphPatternMatcher.addListener(new IGraphAddListener() {
				
				public void notifyAddTriple(Graph g, Triple t) {
					memory.sendAddedTripleToClient(t);
				}
			});
		}
		
		Set<Triple> matchedTriples = graphPatternMatcher.match(false);
		for (Triple triple : matchedTriples) {
			memory.sendAddedTripleToClient(triple);
		}
		
		// Without a listening pattern nothing more is forwarded, so the matcher is discarded after
		// the initial matches are sent.
		if (!graphPatternMatcher.hasListeningMatch()) {
			session.abortPatternMatcher(patternMatcherID);
		}
	}
	
	@Override
	protected Node getNodeFromId(String id){
		// ids starting with "?" are variables of the current pattern matcher
		if(id.startsWith("?")){
			return TBL.getSession().getCurrentGraphPatternMatcher().getVariable(id);
		}else{
			return super.getNodeFromId(id);
		}
	}
}
