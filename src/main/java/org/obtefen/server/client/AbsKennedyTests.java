/*
 * Abstract JUnit test base that, before any test, makes sure two test ontologies are present and
 * then resets and re-initializes the service registry. Its test opens a session, queues one
 * service request against the example ontology and posts it, checking the response with an
 * XPathChecker that is given no expressions.
 */
package org.obtefen.server.client;

import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.sparqlmotion.services.Services;
import org.topbraid.test.TestDataUtils;

public abstract class AbsKennedyTests extends AbstractGraphTest {

    private final static String BASE_URI_KENNEDY = "http://tests.topbraid.org/examples/kennedys";

    @BeforeClass
    public static void beforeTests() throws Exception {
        TestDataUtils.needsTestOntology(BASE_URI_KENNEDY);
        TestDataUtils.needsTestOntology("http://tests.sparqlmotion.topbraid.org/textprocessing/");
        Services.getRegistry().reset();
        Services.getRegistry().init();
    }

    protected AbsKennedyTests() {
        super(BASE_URI_KENNEDY);
    }

    @Test
    public void test_DeadKennedys() throws Throwable {
        open();
        
        // Names the service by id and passes a selected resource plus a URL built from the session
        // provider's server URL.
        addAction(new XPathChecker(),
                "sparqlmotion",
                "id", "GetDeadKennedys",
                "interactive", "true",
                "selectedResource", "http://tests.topbraid.org/examples/kennedys#RoseFitzgerald",
                "tbeUrl", TB.getSessionProvider().getServerURL() + "/tbl/app/server.obtefen.org/dynamic/applications/Default%20Application%20(configurable).n3/-/tests.topbraid.org/examples/kennedys.owl#",
                "xmlResult", "true");        
        
        post();
    }
}
