/*
 * Loads the simple test ontology and a SPARQL Motion script, then sends one request holding two
 * actions. The first action is a findSPO on predicate a:#p with listen set. The second runs the
 * script's TripleAddAndDelete. Its late checks expect the response to carry the resulting add and
 * delete as updateRDF entries.
 */
package org.obtefen.server.client;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.sparqlmotion.services.Services;
import org.topbraid.test.TestDataUtils;

/**
 * Test SPARQL Motion(sms) where only the second action propogates its change to
 * the graph as seen by the client.
 */
public class SMTestWithChangePropogation extends AbstractGraphTest {

	public SMTestWithChangePropogation() {
		super("http://tests.topbraid.org/core/simple");
	}

	public static final String SMS_BASE = "http://tests.sparqlmotion.topbraid.org/tbl/simpleChange";

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void loadSimple() throws Exception {
		TestDataUtils.needsTestOntology("http://tests.topbraid.org/core/simple" + ".n3");
		TestDataUtils.needsTestOntology(SMS_BASE + ".sms.n3");
		// The registry is reset and then initialised after both test ontologies are loaded.
		Services.getRegistry().reset();
		Services.getRegistry().init();
	}
	
	@Override
	protected boolean useStartAppSession() {
		return true;
	}
	
	@Test
	public void testChangePropogation() throws HttpException, IOException {
		open();
		// listen="true" on this findSPO is what the later updateRDF checks in the same request
		// depend on.
		addAction(new XPathChecker(), "findSPO", "predicate0", encodeURI("a:#p"), "listen" , "true");
		addAction(new XPathChecker() {
			
			@Override
			protected String[] lateTests() {
				return new String[] {
						"updateRDF/add/triple[@o='" + encodeURI("a:#o2") + "'][@p='" + encodeURI("a:#p") + "'][@s='" + encodeURI("a:#s2") + "']",
				"updateRDF/delete/triple[@o='" + encodeURI("a:#o") + "'][@p='" + encodeURI("a:#p") + "'][@s='" + encodeURI("a:#s") + "']",
						 	};
			}
			
		}, "sparqlmotion", "id" , SMS_BASE + "#TripleAddAndDelete", "selectedResource", "http://tests.topbraid.org/core/simple", "xmlResult" , "true");
		post();
	}
	
}
