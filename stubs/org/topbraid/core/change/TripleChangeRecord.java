/* Stand-in for the maker's org.topbraid.core.change.TripleChangeRecord (library not available):
 * a triple added to or deleted from a graph, with a message why it is refused. */
package org.topbraid.core.change;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;

public abstract class TripleChangeRecord {

	private final Graph graph;

	private final Triple triple;

	private String message;

	protected TripleChangeRecord(Graph graph, Triple triple) {
		this.graph = graph;
		this.triple = triple;
	}

	public Graph getGraph() {
		return graph;
	}

	public Triple getTriple() {
		return triple;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
