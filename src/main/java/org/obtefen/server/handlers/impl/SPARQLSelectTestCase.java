/*
 * Runs the SPARQL select handler against stored request scenarios: one that returns every result
 * in a single response, and one split over two requests that first opens and then closes cursor
 * "0" in the default session's cursor manager.
 */
package org.obtefen.server.handlers.impl;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.AbstractTBLTestCase;
import org.obtefen.server.AssertXML;
import org.obtefen.server.cursors.OpenCursors;
import org.obtefen.server.session.ITBLGraphSession;

public class SPARQLSelectTestCase extends AbstractTBLTestCase {

	@BeforeClass
	public static void beforeTests() throws Exception {
		TestDataUtils.needsTestOntology("http://tests.server.obtefen.org/testdata/");
		AssertXML.setRelevantAttribs(new String[] {"label", "uri"});
	}
	
	@Test
	public void testComplete() throws Throwable {
		run("sparqlSelect-complete");
	}
	
	@Test
	public void testIncomplete() throws Throwable {
		ITBLGraphSession session = getDefaultSession();
		run("sparqlSelect-incomplete");
		
		// returns opencursorid=0
		Assert.assertNotNull(OpenCursors.getManager(session).get("0"));
		// The follow-up request continues cursor "0"; the assertion below expects it to be gone
		// once the remaining results have been read.
		run("sparqlSelect-incompleteRest");
		// the rest of the results closes the cursor
		Assert.assertNull(OpenCursors.getManager(session).get("0"));
	}

}
