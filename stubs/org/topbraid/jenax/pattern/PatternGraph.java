/* Stand-in for the maker's org.topbraid.jenax.pattern.PatternGraph (library not available): a set of
 * triple patterns (Node.ANY = wildcard); contains(t) tells whether t matches one of them. */
package org.topbraid.jenax.pattern;

import com.hp.hpl.jena.graph.Triple;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PatternGraph {

	private final List<Triple> patterns = new CopyOnWriteArrayList<Triple>();

	public PatternGraph() {
	}

	public void addPattern(Triple pattern) {
		patterns.add(pattern);
	}

	public void deletePattern(Triple pattern) {
		patterns.remove(pattern);
	}

	public boolean contains(Triple t) {
		for (Triple p : patterns) {
			if (p.matches(t)) {
				return true;
			}
		}
		return false;
	}
}
