/* Stand-in for the maker's org.topbraid.core.registry.impl.IGraphRegEntry (the maker's library is not available): an entry of the graph registry. */
package org.topbraid.core.registry.impl;

import com.hp.hpl.jena.graph.Graph;

public interface IGraphRegEntry {

	/**
	 * @return the registered graph, or null once it has been collected
	 */
	Graph get();
}
