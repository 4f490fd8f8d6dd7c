/*
 * Parameterized tests for listening patterns. After a pattern is registered, triples are added
 * directly to the server-side model, and the tests check whether those triples reach the client.
 * Delivery happens only when a later request is posted, so each test first asserts that the client
 * graph lacks the triples and then posts an extra request. testPatternListen expects the update to
 * arrive. testPatternAbort cancels the pattern by its patternID and expects that no update
 * arrives.
 */
package org.obtefen.server.client.pattern;

import com.hp.hpl.jena.graph.Node;

import java.io.IOException;
import java.util.Collection;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpException;
import org.junit.Assert;
import org.junit.Test;
import org.topbraid.javax.NamedParameterized.Parameters;
import org.topbraid.javax.NamedParameterized.TestName;
import org.topbraid.jenax.pattern.TestPatternListen;
import org.topbraid.jenax.test.GraphTestBase;
import org.obtefen.server.TBL;
import org.obtefen.server.client.XMLChecker;
import org.obtefen.server.client.XPathChecker;
import org.obtefen.server.session.ITBLGraphSession;
import org.w3c.dom.Element;

public abstract class AbsPatternListen extends AbstractPatternTest {
	final String listen;

	@Parameters
	public static Collection<Object[]> data() {
		return TestPatternListen.data();
	}
	
	@TestName
	public static String name(String graph, String pattern, String listen) {
		return pattern;
	}

	protected AbsPatternListen(String graphData, String pattern, String listen) {
		super(graphData,pattern);
		this.listen = listen;
	}
	
	@Test
	public void testPatternListen() throws HttpException, IOException {		
		open();
		pattern(new XPathChecker());
		post();

		// Looks up the server-side session by the client's session id, so the test can change the
		// server model directly, bypassing the client protocol.
		ITBLGraphSession session = TBL.getSessionManager().getSession(graphSession.sessionId());
		GraphTestBase.graphAdd(session.getModel().getGraph(), listen);
		// No request has been posted since the server change, so the client graph must still lack
		// the new triples.
		GraphTestBase.assertOmitsAll("expected update should not have happened yet", graphSession.graph, listen);
		// a further request delivers the pending update to the client
		encode(Node.createAnon());
		post();
		GraphTestBase.assertContainsAll("expected update", graphSession.graph, listen);
	}

	@Test
	public void testPatternAbort() throws HttpException, IOException {		
		// A one-element array lets the anonymous checker store the patternID attribute so that
		// later code in this method can read it.
		final String[] id = new String[1];
		open();
		pattern(new XMLChecker() {
			@Override
			protected void received(Element el) throws XPathExpressionException {
				id[0] = el.getAttribute("patternID");
			}
		});
		post();
		Assert.assertNotNull("No patternID returned", id[0]);
		// An empty patternID would be useless for abortPattern, so it fails the test just like a
		// missing one.
		Assert.assertFalse("No patternID returned", "".equals(id[0]));

		// Cancels the registered pattern; the abort must be posted before the server model changes
		// for the final assertion to be meaningful.
		graphSession.addAction(new XPathChecker(), "abortPattern", "patternID", id[0]);
		post();
		
		ITBLGraphSession session = TBL.getSessionManager().getSession(graphSession.sessionId());
		GraphTestBase.graphAdd(session.getModel().getGraph(), listen);
		GraphTestBase.assertOmitsAll("expected update should not have happened yet", graphSession.graph, listen);
		// a further request would deliver any pending update to the client
		encode(Node.createAnon());
		post();
		// After the abort, the extra request must not bring the added triples to the client.
		GraphTestBase.assertOmitsAll("update should not happen after abort", graphSession.graph, listen);
	}
}
