/* Stand-in for the maker's org.topbraid.jenax.graph.AbstractGraphListener (library not available): a
 * Jena GraphListener reduced to three methods; bulk events are reported per triple, and the remove
 * events of BulkUpdateHandler.remove/removeAll as notifyRemoveAll. */
package org.topbraid.jenax.graph;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.GraphEvents;
import com.hp.hpl.jena.graph.GraphListener;
import com.hp.hpl.jena.graph.Triple;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractGraphListener implements GraphListener {

	public AbstractGraphListener() {
	}

	public abstract void notifyAddTriple(Graph g, Triple t);

	public abstract void notifyDeleteTriple(Graph g, Triple t);

	protected abstract void notifyRemoveAll(Graph source, Triple pattern);

	public void notifyAddArray(Graph g, Triple[] triples) {
		for (Triple t : triples) {
			notifyAddTriple(g, t);
		}
	}

	public void notifyAddList(Graph g, List<Triple> triples) {
		notifyAddIterator(g, triples.iterator());
	}

	public void notifyAddIterator(Graph g, Iterator<Triple> it) {
		while (it.hasNext()) {
			notifyAddTriple(g, it.next());
		}
	}

	public void notifyAddGraph(Graph g, Graph added) {
		notifyAddIterator(g, added.find(Triple.ANY));
	}

	public void notifyDeleteArray(Graph g, Triple[] triples) {
		for (Triple t : triples) {
			notifyDeleteTriple(g, t);
		}
	}

	public void notifyDeleteList(Graph g, List<Triple> triples) {
		notifyDeleteIterator(g, triples.iterator());
	}

	public void notifyDeleteIterator(Graph g, Iterator<Triple> it) {
		while (it.hasNext()) {
			notifyDeleteTriple(g, it.next());
		}
	}

	public void notifyDeleteGraph(Graph g, Graph removed) {
		notifyDeleteIterator(g, removed.find(Triple.ANY));
	}

	public void notifyEvent(Graph source, Object value) {
		if (value instanceof GraphEvents) {
			GraphEvents e = (GraphEvents) value;
			if (e.equals(GraphEvents.removeAll)) {
				notifyRemoveAll(source, Triple.ANY);
			} else if ("remove".equals(e.getTitle())) {
				notifyRemoveAll(source, e.getTriple());
			}
		}
	}
}
