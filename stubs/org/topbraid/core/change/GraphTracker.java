/* Stand-in for the maker's org.topbraid.core.change.GraphTracker (library not available):
 * the sessions register their inference graphs here; the stand-in keeps no record of them,
 * since nothing asks for them. */
package org.topbraid.core.change;

import com.hp.hpl.jena.graph.Graph;

public class GraphTracker {

	private static final GraphTracker INSTANCE = new GraphTracker();

	public static GraphTracker get() {
		return INSTANCE;
	}

	public void register(Graph graph) {
	}
}
