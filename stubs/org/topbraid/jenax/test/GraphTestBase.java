/* Stand-in for the maker's org.topbraid.jenax.test.GraphTestBase (library not available): builds graphs
 * from strings like "a b c; d e f" and asserts on them (JUnit 4). Node syntax as in Jena's own test
 * class of that name: 'x' or "x" literal, a token starting with a digit a plain literal, _x blank node,
 * ?? ANY, ?x variable, a token with ':' a prefixed name (rdf, rdfs, owl, xsd, dc, eg ...) or URI,
 * else the URI eh:/x. */
package org.topbraid.jenax.test;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.shared.PrefixMapping;

import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.topbraid.jenax.model.JenaUtil;

public class GraphTestBase {

	public GraphTestBase() {
	}

	public static Graph graphWith(String triples) {
		return graphAdd(JenaUtil.createDefaultGraph(), triples);
	}

	public static Graph graphAdd(Graph g, String triples) {
		for (Triple t : triples(triples)) {
			g.add(t);
		}
		return g;
	}

	public static void assertIsomorphic(String msg, Graph expected, Graph actual) {
		if (!expected.isIsomorphicWith(actual)) {
			Assert.fail(msg + ": expected " + expected + " but got " + actual);
		}
	}

	public static void assertContainsAll(String msg, Graph g, String triples) {
		for (Triple t : triples(triples)) {
			Assert.assertTrue(msg + ": missing " + t, g.contains(t));
		}
	}

	public static void assertOmitsAll(String msg, Graph g, String triples) {
		for (Triple t : triples(triples)) {
			Assert.assertFalse(msg + ": unexpected " + t, g.contains(t));
		}
	}

	/** The triples of "s p o; s p o; ..." (empty parts are skipped). */
	public static List<Triple> triples(String triples) {
		List<Triple> rslt = new ArrayList<Triple>();
		for (String part : triples.split(";")) {
			String[] tokens = part.trim().split("\\s+");
			if (tokens.length >= 3) {
				rslt.add(triple(tokens));
			}
		}
		return rslt;
	}

	/** The triple of the first three tokens. */
	public static Triple triple(String[] tokens) {
		return Triple.create(node(tokens[0]), node(tokens[1]), node(tokens[2]));
	}

	public static Node node(String token) {
		char first = token.charAt(0);
		if (first == '\'' || first == '"') {
			return Node.createLiteral(token.substring(1, token.lastIndexOf(first) > 0 ? token.lastIndexOf(first) : token.length()));
		}
		if (Character.isDigit(first)) {
			return Node.createLiteral(token);
		}
		if (first == '_') {
			return Node.createAnon(new AnonId(token.substring(1)));
		}
		if (token.equals("??")) {
			return Node.ANY;
		}
		if (first == '?') {
			return Node.createVariable(token.substring(1));
		}
		if (token.indexOf(':') >= 0) {
			return Node.createURI(PrefixMapping.Extended.expandPrefix(token));
		}
		return Node.createURI("eh:/" + token);
	}
}
