/* Stand-in for the maker's org.topbraid.core.change.AddedTripleChangeRecord (library not available):
 * a triple added to a graph. */
package org.topbraid.core.change;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;

public class AddedTripleChangeRecord extends TripleChangeRecord {

	public AddedTripleChangeRecord(Graph graph, Triple triple) {
		super(graph, triple);
	}
}
