/*
 * Runs one cache scenario for each uncache bit mask 0 to 7 against the simple graph. Each scenario
 * opens a session and registers a listening findSPO on subject b:#s. It then changes the base
 * graph directly between posts and sends an uncache or noop action. Each response is checked for
 * the expected updateRDF add or delete, and each action carries the expected cache count as
 * "before".
 */
package org.obtefen.server.client.cache;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;

/**
 * Tests caching and uncaching of triple listeners on the simple test graph
 *
 */
public abstract class AbsCacheTest extends AbstractGraphTest {
    public static final String BASE = "http://tests.topbraid.org/core/simple";

    /**
     * Expected cache count sent as "before" with the last action, indexed by the uncache bit mask.
     */

    private static final String[] finalCacheCount= { "2", "1", "2", "1", "0", "0", "0", "0" };
    @BeforeClass
    public static void loadSimple() throws Exception {
        TestDataUtils.needsTestOntology(BASE + ".n3");
    }
    protected AbsCacheTest() {
        super(BASE);
    }
    @Test
    public void testListen0() throws Exception {
        testUncache(0);
    }
    @Test
    public void testListen1() throws Exception {
        testUncache(1);
    }
    @Test
    public void testListen2() throws Exception {
        testUncache(2);
    }
    @Test
    public void testListen3() throws Exception {
        testUncache(3);
    }
    @Test
    public void testListen4() throws Exception {
        testUncache(4);
    }
    @Test
    public void testListen5() throws Exception {
        testUncache(5);
    }
    @Test
    public void testListen6() throws Exception {
        testUncache(6);
    }
    @Test
    public void testListen7() throws Exception {
        testUncache(7);
    }

    /**
     * Bit 1 uncaches on the second post, bit 4 on the third and bit 2 on the fourth. For mask 5,
     * the first two follow-up actions are uncache, so the third one expects "before" 0. Bit 2 does
     * not change that count, so masks 2 and 3 share their values with masks 0 and 1.
     */
    private void testUncache(int uncache) throws HttpException, IOException {
        open();
        // The first post registers the listener. Its response must contain added triples and a
        // completed match carrying an s attribute.
        addAction(new XPathChecker(
                "updateRDF[@clientSessionId]/add/triple",
                "updateRDF[@clientSessionId]/completed/match/@s"),
                "findSPO", "subject0", encodeURI("b:#s"), "listen", "true");
        post();
        Graph theGraph = TB.getGraphRegistry().getBaseGraph( URI.create(BASE) );
        Node theNode = Node.createURI("b:#s" );
        Triple theTriple = Triple.create(theNode, theNode, theNode);
        try {
            // The graph is changed outside the session, so the next response must carry exactly
            // one updateRDF reporting the added triple.
            theGraph.add( theTriple );
            addAction(new XPathChecker("updateRDF[@clientSessionId]/add/triple", "count(updateRDF)=1"),
                    (uncache & 1)!=0 ? "uncache" : "noop", "after", "0", "before", "1");
            post();
            // Nothing has changed since the last post, so no updateRDF is expected. The expected
            // count is 1 if the previous action uncached and 2 otherwise.
            addAction(new XPathChecker("count(updateRDF)=0"),
                    (uncache & 4)!=0 ? "uncache" : "noop", "after", "0", "before", (uncache & 1)!=0 ? "1" : "2");
            post();
            theGraph.delete( theTriple );
            addAction(new XPathChecker(
                        "updateRDF[@clientSessionId]/delete/triple",
                        "count(updateRDF)=1"),
                    (uncache & 2)!=0 ? "uncache" : "noop", "after", "0",
                    "before", finalCacheCount[uncache]);
            post();
        }
        finally {
            // The base graph is restored even if an assertion fails before the delete above.
            theGraph.delete( theTriple );
        }
    }
}
