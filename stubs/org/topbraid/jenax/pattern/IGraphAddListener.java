/* Stand-in for the maker's org.topbraid.jenax.pattern.IGraphAddListener (library not available): told of
 * triples added later that extend a listening match. */
package org.topbraid.jenax.pattern;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Triple;

public interface IGraphAddListener {

	void notifyAddTriple(Graph g, Triple t);
}
