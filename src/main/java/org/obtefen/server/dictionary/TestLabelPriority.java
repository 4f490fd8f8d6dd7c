/*
 * Checks that LabelPriority turns parent/child label property pairs read from a result set into
 * the expected priority map. A mocked ResultSet replays three hand-built solutions, each binding
 * parent and p to property URIs. The result is compared with a map seeded by createPriorityMap and
 * then extended with the expected properties in order.
 */
package org.obtefen.server.dictionary;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.query.QuerySolution;
import com.hp.hpl.jena.query.ResultSet;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFVisitor;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import junit.framework.Assert;

import org.easymock.EasyMock;
import org.junit.BeforeClass;
import org.junit.Test;

public class TestLabelPriority {
	
	private static final String LABEL_CHILD2 = "http://www.w3.org/2000/01/rdf-schema#labelChild2";
	private static final String LABEL_CHILD = "http://www.w3.org/2000/01/rdf-schema#labelChild";
	/**
	 * Built once in setUpBeforeClass; each solution names a child property p and its parent.
	 */
	private static MyQuerySolution[] solutions;
	private static String[] expecteds;

	/**
	 * Minimal QuerySolution holding variable values as strings; only get and put do real work, and
	 * the other methods return null or false.
	 */
	private static class MyQuerySolution implements QuerySolution {
		
		/**
		 * RDFNode whose only working method is asNode, which wraps the stored string as a URI
		 * node; every type check answers false.
		 */
		private static class MyRDFNode implements RDFNode {

			private final String uri;

			MyRDFNode(final String uri) {
				this.uri = uri;
			}
			
			public <T extends RDFNode> T as(Class<T> view) {
				return null;
			}

			@Override
			public Node asNode() {
				return Node.createURI(uri);
			}

			public <T extends RDFNode> boolean canAs(Class<T> view) {
				return false;
			}

			@Override
			public RDFNode inModel(Model m) {
				return null;
			}

			public boolean isAnon() {
				return false;
			}

			@Override
			public boolean isLiteral() {
				return false;
			}

			@Override
			public boolean isResource() {
				return false;
			}

			public boolean isURIResource() {
				return false;
			}

			public Object visitWith(RDFVisitor rv) {
				return null;
			}

			public Model getModel() {
				return null;
			}

			public Resource asResource() {
				return null;
			}

			public Literal asLiteral() {
				return null;
			}
			
		}
		
		Map<String, String> solution = new HashMap<String, String>();
		
	    public MyQuerySolution() {
			
		}

		public boolean contains(String varName) {
			return false;
		}

		@Override
		public RDFNode get(String varName) {
			// Returns a fresh node around the string stored for varName.
			return new MyRDFNode(solution.get(varName));
		}

		public Literal getLiteral(String varName) {
			return null;
		}

		public Resource getResource(String varName) {
			return null;
		}
		
		/**
		 * Returns this so each solution can be built in one chained expression.
		 */
		public MyQuerySolution put(String key, String valye) {
			solution.put(key, valye);
			return this;
		}

		public Iterator<String> varNames() {
			return null;
		}
		
	}
	
	@BeforeClass
	public static void setUpBeforeClass() throws Exception {
		solutions = new MyQuerySolution[] {
			new MyQuerySolution().put("parent", RDFS.label.getURI()).put("p", LABEL_CHILD),
			new MyQuerySolution().put("parent", RDFS.label.getURI()).put("p", "http://www.w3.org/2004/02/skos/core#prefLabel"),
			new MyQuerySolution().put("parent", "http://www.w3.org/2004/02/skos/core#prefLabel").put("p", LABEL_CHILD2),
		};
		// Expected order of the added priorities: rdfs:label, its child labelChild,
		// skos:prefLabel, then prefLabel's child labelChild2.
		expecteds = new String[] {
				RDFS.label.getURI(),
				LABEL_CHILD,
				"http://www.w3.org/2004/02/skos/core#prefLabel",
				LABEL_CHILD2
		};
	}
	@Test
	public void testLabelPriority2() {
		ResultSet rs = EasyMock.createMock(ResultSet.class);
		// Across its four recorded calls hasNext answers true, true, true, false, so a reader
		// stops after the third solution.
		EasyMock.expect(rs.hasNext()).andReturn(true);
		for (int i = 0; i < solutions.length; i++) {
			MyQuerySolution solution = solutions[i];
			setExpectation(rs,solution,i < solutions.length - 1);
		}
		EasyMock.replay(rs);
		LabelPriority labelPriority = new LabelPriority(rs);
		Map<String, Integer> map = labelPriority.labelPriorities();
		int priority = 0;
		Map<String, Integer> expectedMap = new HashMap<String, Integer>();
		// The value returned after seeding expectedMap is the first free priority n; the four
		// expected properties then take n, n+1, n+2 and n+3.
		priority = labelPriority.createPriorityMap(priority, expectedMap);
		for (String expected:expecteds) {
			expectedMap.put(expected, priority++);
		}
		Assert.assertEquals(expectedMap, map);
	}

	/**
	 * Records one nextSolution returning solution, followed by one hasNext returning returnVal.
	 */
	private void setExpectation(ResultSet rs, MyQuerySolution solution, boolean returnVal) {
		EasyMock.expect(rs.nextSolution()).andReturn(solution);
		EasyMock.expect(rs.hasNext()).andReturn(returnVal);
	}
}
