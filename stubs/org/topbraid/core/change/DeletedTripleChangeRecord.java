/* Stand-in for the maker's org.topbraid.core.change.DeletedTripleChangeRecord (library not available):
 * a triple deleted from a graph. */
package org.topbraid.core.change;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;

public class DeletedTripleChangeRecord extends TripleChangeRecord {

	public DeletedTripleChangeRecord(Graph graph, Triple triple) {
		super(graph, triple);
	}
}
