/*
 * Sets up the kennedys test ontology and a SPARQLMotion service registry, then runs an
 * autocomplete round trip through a second client session tied to the first. The test opens the
 * main graph session and asks sparqlmotion for a temporary URI for the SelectInstanceExample
 * script bound to the Person class. It then starts a new session at that URI, passing
 * graphSession's id as leadSession. A findByLabel request on that session must return exactly
 * seven resource matches, and subclasses choose the session start mode through useStartAppSession.
 */
package org.obtefen.server.client.sparqlmotion;

import java.io.IOException;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.sparqlmotion.services.Services;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.ClientTestSession;
import org.obtefen.server.client.GraphTestSession;
import org.obtefen.server.client.XMLChecker;
import org.obtefen.server.client.XPathChecker;
import org.w3c.dom.Element;

public abstract class AbsSPARQLMotionTest extends AbstractGraphTest {

    private static final String BASE_URI_KENNEDIES = "http://tests.topbraid.org/examples/kennedys";
    private static final String PERSON = BASE_URI_KENNEDIES + "#Person";

    protected AbsSPARQLMotionTest() {
        super(BASE_URI_KENNEDIES);
    }

    @BeforeClass
    public static void loadSimple() throws Exception {
        TestDataUtils.needsTestOntology("http://tests.topbraid.org/examples/kennedys.owl");
        TestDataUtils.needsTestOntology("http://tests.sparqlmotion.topbraid.org/interactive/SelectInstanceFunction.sms.n3");
        // Reset comes before init, so the registry is initialised again once both test ontologies
        // have been requested.
        Services.getRegistry().reset();
        Services.getRegistry().init();
    }

	@Test
    public void testSMAutocomplete() throws HttpException, IOException {
        open();
        String tempUri = sparqlmotion(
                "SelectInstanceExample",
                PERSON, "");
        ClientTestSession smSession = new ClientTestSession();
        GraphTestSession smGraphSession = 
        		smSession.startSession(tempUri, new XMLChecker() {
            @Override
			protected void received(Element el) throws XPathExpressionException {
                // ignore
            }
        },"leadSession", graphSession.sessionId());
        // Sends max=7, an empty string filter and the URL-encoded Person URI as type, and the
        // XPath demands exactly 7 findByLabelMatches/resource elements, so with a smaller max the
        // expected count could not be reached and the two values must change together.
        smSession.findByLabel(smGraphSession, new XPathChecker("count(findByLabelMatches/resource)=7"), "max", "7", "string",
                "", "type", smSession.encodeURI(PERSON));
        smSession.post();
    }
}
