/* Stand-in for the maker's org.topbraid.core.io.ImportHelper (the maker's library is not available): an IOHelper handing back the shared graphs of the graph registry. */
package org.topbraid.core.io;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.core.runtime.IProgressMonitor;

public class ImportHelper implements IOHelper<Graph> {

	private final Map<URI, Graph> graphs = new ConcurrentHashMap<URI, Graph>();

	public Graph afterload(Graph graph, URI uri, IProgressMonitor monitor) {
		graphs.put(uri, graph);
		return graph;
	}

	public Graph get(URI uri) {
		return graphs.get(uri);
	}

	public Graph getGraph(Graph loaded) {
		return loaded;
	}

	/**
	 * Forgets the graphs handed back.
	 */
	public void dispose() {
		graphs.clear();
	}
}
