/* Stand-in for the maker's org.topbraid.core.io.IOHelper (the maker's library is not available): what IO.load hands back for a loaded graph, and the cache of it. */
package org.topbraid.core.io;

import com.hp.hpl.jena.graph.Graph;

import java.net.URI;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IOHelper<T> {

	/**
	 * @param graph the shared graph just loaded for the URI
	 */
	T afterload(Graph graph, URI uri, IProgressMonitor monitor);

	/**
	 * @return what was handed back for the URI before, or null
	 */
	T get(URI uri);

	Graph getGraph(T loaded);
}
