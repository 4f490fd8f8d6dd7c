package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphListener;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.rdf.model.Model;

import java.net.URI;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.topbraid.jenax.graph.AbstractGraphListener;
import org.topbraid.jenax.graph.WeakGraphListener;

/**
 * An in-memory dictionary that follows the changes of its model: every triple
 * added to or deleted from the model goes to {@link #add(Triple)} or {@link #delete(Triple)}.
 * Of an ontology model it follows the base model, where the edits land (and are rolled back).
 * The graph holds the listener weakly, so the dictionary can be collected before the model.
 */
public abstract class AbstractListenerMemoryDict extends AbstractMemoryDict {

	/**
	 * The subjects whose labels changed, for the label updates sent to the client.
	 */
	protected final Set<Node> dirty = Collections.newSetFromMap(new ConcurrentHashMap<Node, Boolean>());

	private final GraphListener listener = new AbstractGraphListener() {
		public void notifyAddTriple(Graph g, Triple t) {
			add(t);
		}

		public void notifyDeleteTriple(Graph g, Triple t) {
			delete(t);
		}

		protected void notifyRemoveAll(Graph source, Triple pattern) {
		}
	};

	protected AbstractListenerMemoryDict(Model model, URI baseURI) {
		super(model, baseURI);
		Model listened = model instanceof OntModel ? ((OntModel) model).getBaseModel() : model;
		WeakGraphListener.addListener(listened.getGraph(), listener);
	}

	/**
	 * @return the URI, or the blank node id, of the node
	 */
	static String getUriOrBlankNodeId(Node n) {
		return n.isBlank() ? n.getBlankNodeLabel() : n.getURI();
	}

	/**
	 * Takes in a triple with a label property or rdf:type; ignores other triples.
	 */
	public abstract void add(Triple t);

	/**
	 * Takes out a triple with a label property or rdf:type; ignores other triples.
	 * 
	 * @return the entry that was taken out or recorded as deleted, or null
	 */
	public abstract DictionaryEntry delete(Triple t);
}
