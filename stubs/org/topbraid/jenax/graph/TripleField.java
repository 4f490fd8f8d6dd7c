/* Stand-in for the maker's org.topbraid.jenax.graph.TripleField (library not available): the three
 * positions of a triple; name is the HTTP parameter name of the position. */
package org.topbraid.jenax.graph;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

public final class TripleField {

	public static final TripleField SUBJECT = new TripleField("subject", 0);

	public static final TripleField PREDICATE = new TripleField("predicate", 1);

	public static final TripleField OBJECT = new TripleField("object", 2);

	public static final TripleField[] ALL = { SUBJECT, PREDICATE, OBJECT };

	public final String name;

	private final int index;

	private TripleField(String name, int index) {
		this.name = name;
		this.index = index;
	}

	public Node getField(Triple t) {
		switch (index) {
		case 0:
			return t.getSubject();
		case 1:
			return t.getPredicate();
		default:
			return t.getObject();
		}
	}

	@Override
	public String toString() {
		return name;
	}
}
