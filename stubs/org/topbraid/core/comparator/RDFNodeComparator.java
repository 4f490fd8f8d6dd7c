/* Stand-in for the maker's org.topbraid.core.comparator.RDFNodeComparator (the maker's library is not available): orders URIs, then blank nodes, then literals, each by its text. */
package org.topbraid.core.comparator;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.Comparator;

public class RDFNodeComparator implements Comparator<RDFNode> {

	public int compare(RDFNode a, RDFNode b) {
		int kind = kind(a) - kind(b);
		return kind != 0 ? kind : text(a).compareTo(text(b));
	}

	private static int kind(RDFNode node) {
		return node.isURIResource() ? 0 : node.isAnon() ? 1 : 2;
	}

	private static String text(RDFNode node) {
		if (node.isURIResource()) {
			return ((Resource) node).getURI();
		}
		if (node.isAnon()) {
			return ((Resource) node).getId().getLabelString();
		}
		Literal literal = (Literal) node;
		return literal.getLexicalForm() + "@" + literal.getLanguage() + "^^" + literal.getDatatypeURI();
	}
}
