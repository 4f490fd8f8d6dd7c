/* Stand-in for the maker's org.topbraid.core.graph.CachingAllGraph (library not available):
 * only its name is used (an instanceof test in the graph registry). */
package org.topbraid.core.graph;

public abstract class CachingAllGraph extends AbstractCachingGraph {
}
