/*
 * Sets up a live triple count for the session's model. Each of the subject, predicate and object
 * parameters becomes an SPOInfo: a fixed node, or the GROUP-BY marker. The pattern built from them
 * is matched against the model's graph, every current match is fed to a count updater, and the
 * updater then starts following graph changes.
 */
package org.obtefen.server.handlers.impl;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.Iterator;

import org.topbraid.core.util.IParameterProvider;
import org.topbraid.jenax.graph.TripleField;
import org.obtefen.server.handlers.AbstractXMLHandler;
import org.obtefen.server.session.AbstractTBLSession;
import org.obtefen.server.session.ITBLGraphSession;
import org.obtefen.server.updaters.AbstractCountUpdater;
import org.w3c.dom.Document;

/**
 * Subscribes to changes of the number of triples in the client model
 * having a subject/predicate/object tuple that can be partially specified.
 * Result: none.
 */
public class CountHandler extends AbstractXMLHandler
{
	private final static String GROUPBY = "GROUP-BY";
	public static class SPOInfo {
		final RDFNode node;
		final boolean groupBy;
		final TripleField field;
		SPOInfo(TripleField f, IParameterProvider pp) {
			field = f;
			groupBy = GROUPBY.equals(pp.getParameter(f.name));
			node = groupBy ? null : getRDFNode(pp, f.name);
		}
		/**
		 * Called as a chain from object to subject, passing along the field chosen so far; at most
		 * one position may be GROUP-BY. Example: object GROUP-BY, others not: OBJECT is returned
		 * by all three calls; if subject were GROUP-BY too, it would throw.
		 */
		public TripleField chooseGroupByField(TripleField k) {
			if (groupBy && k != null) {
				throw new IllegalArgumentException();
			}
			return groupBy ? field : k;
		}
	}
	
	/**
	 * A missing node (a grouped position, or one without a node) becomes Node.ANY, so that
	 * position matches every triple.
	 */
	private Node asNode(SPOInfo in) {
		return in.node == null ? Node.ANY : in.node.asNode();
	}
	private void doCount(ITBLGraphSession session, final SPOInfo subject, final SPOInfo predicate, final SPOInfo object) {
		TripleField key = subject.chooseGroupByField(predicate.chooseGroupByField(object.chooseGroupByField(null)));
		Triple pattern = new Triple(asNode(subject), asNode(predicate), asNode(object));
		
		Iterator<Triple> it = AbstractTBLSession.getModel(session).getGraph().find(pattern);
		
		final AbstractCountUpdater<?> updater = AbstractCountUpdater.create(session, key, pattern);

		// An interrupt stops the initial scan early, but the updater still starts listening
		// afterwards.
		while (it.hasNext() && !Thread.currentThread().isInterrupted()) {
			updater.add(it.next());
		}
		// Listening starts only after the existing matches have been added.
		updater.startListeningForGraphChanges();
	}



	@Override
	protected void specificHandleWithSession(
			final ITBLGraphSession session,
			IParameterProvider pp, 
			Document doc) throws InterruptedException {

		final SPOInfo subject = new SPOInfo(TripleField.SUBJECT, pp);
		final SPOInfo predicate = new SPOInfo(TripleField.PREDICATE, pp);
		final SPOInfo object = new SPOInfo(TripleField.OBJECT, pp);
		
		doCount(session, subject, predicate, object);
	}
}
