/*
 * Parameterized tests for the server's pattern action. Each data row supplies graph data, a
 * pattern and the triples the pattern is expected to match. The tests check that those triples
 * reach the client graph after one request, and that sending the same pattern again adds nothing.
 */
package org.obtefen.server.client.pattern;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.httpclient.HttpException;
import org.junit.Test;
import org.topbraid.javax.NamedParameterized.Parameters;
import org.topbraid.javax.NamedParameterized.TestName;
import org.topbraid.jenax.pattern.TestPatternExtent;
import org.topbraid.jenax.test.GraphTestBase;
import org.obtefen.server.client.XPathChecker;

public abstract class AbsPatternExtent extends AbstractPatternTest {

	final String extent;
	
	/**
	 * Test rows come from the shared TestPatternExtent data; each row is passed to the constructor
	 * as graph data, pattern and extent.
	 */
	@Parameters
	public static Collection<Object[]> data() {
		return TestPatternExtent.data();
	}
	
	/**
	 * Uses the pattern text alone as the display name of each parameterized run.
	 */
	@TestName
	public static String name(String graph, String pattern, String extent) {
		return pattern;
	}

	protected AbsPatternExtent(String graphData, String pattern, String extent) {
		super(graphData,pattern);
		this.extent = extent;
	}
	
	/**
	 * Tests the data is added correctly.
	 * @throws IOException
	 * @throws HttpException
	 */
	@Test
	public void testPatternExtent() throws HttpException, IOException {
		open();
		pattern(new XPathChecker());
		post();
		// The client-side graph must now contain every triple in the extent.
		GraphTestBase.assertContainsAll("expected match",  graphSession.graph, extent);
	}
	
	/**
	 * Tests running the same search twice does not cause data to be repeated.
	 * @throws IOException
	 * @throws HttpException
	 */
	@Test
	public void testPatternExtentTwice() throws HttpException, IOException {		
		open();
		pattern(new XPathChecker());
		post();
		GraphTestBase.assertContainsAll("expected match",  graphSession.graph, extent);
		// The repeated pattern must produce a response with no triple elements at all, since the
		// client already holds the matches.
		pattern(new XPathChecker("not(.//triple)"));
		post();
	}
}
