/* Stand-in for the maker's org.topbraid.core.graph.IAddDeleteTriple (library not available):
 * a receiver of added and deleted triples. */
package org.topbraid.core.graph;

import com.hp.hpl.jena.graph.Triple;

public interface IAddDeleteTriple {

	void add(Triple t);

	void delete(Triple t);
}
