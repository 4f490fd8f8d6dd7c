/* Stand-in for the maker's org.topbraid.core.graph.AbstractCachingGraph (library not available):
 * only its name is used (an instanceof test in the graph registry). */
package org.topbraid.core.graph;

import com.hp.hpl.jena.graph.impl.GraphBase;

public abstract class AbstractCachingGraph extends GraphBase {
}
