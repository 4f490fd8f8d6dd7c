/* Stand-in for the maker's org.topbraid.jenax.pattern.IAddPatternMatch (library not available): takes one
 * triple pattern of a conjunction (see GraphPatternMatcher). */
package org.topbraid.jenax.pattern;

import com.hp.hpl.jena.graph.Triple;

public interface IAddPatternMatch {

	void addPatternMatch(Triple pattern, boolean listen, boolean omit, int min, int max);
}
