/*
 * Parameterized tests for patterns that must not forward later changes. After the pattern is
 * registered and posted, triples are added straight to the server-side model. The client graph
 * must lack them both before and after a further request.
 */
package org.obtefen.server.client.pattern;

import com.hp.hpl.jena.graph.Node;

import java.io.IOException;
import java.util.Collection;

import org.apache.commons.httpclient.HttpException;
import org.junit.Test;
import org.topbraid.javax.NamedParameterized.Parameters;
import org.topbraid.javax.NamedParameterized.TestName;
import org.topbraid.jenax.pattern.TestPatternNoListen;
import org.topbraid.jenax.test.GraphTestBase;
import org.obtefen.server.TBL;
import org.obtefen.server.client.XPathChecker;
import org.obtefen.server.session.ITBLGraphSession;

public abstract class AbsPatternNoListen extends AbstractPatternTest {
	final String listen;

	@Parameters
	public static Collection<Object[]> data() {
		return TestPatternNoListen.data();
	}
	
	@TestName
	public static String name(String graph, String pattern, String listen) {
		return pattern;
	}

	protected AbsPatternNoListen(String graphData, String pattern, String listen) {
		super(graphData,pattern);
		this.listen = listen;
	}
	
	@Test
	public void testPatternNoListen() throws HttpException, IOException {		
		open();
		pattern(new XPathChecker());
		post();

		ITBLGraphSession session = TBL.getSessionManager().getSession(graphSession.sessionId());
		GraphTestBase.graphAdd(session.getModel().getGraph(), listen);
		GraphTestBase.assertOmitsAll("expected update should not have happened yet", graphSession.graph, listen);
		// a further request would deliver any pending update to the client
		encode(Node.createAnon());
		post();
		// The post has completed, so the triples are still absent because the pattern did not
		// listen, not because delivery was pending.
		GraphTestBase.assertOmitsAll("unexpected update", graphSession.graph, listen);
	}
}
