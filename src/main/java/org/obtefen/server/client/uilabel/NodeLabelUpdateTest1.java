/*
 * Checks the per-language labels of one pizza-ontology resource. The ontology is loaded once
 * before any test runs, and its base URI goes to the parent constructor. Each test calls the
 * inherited testLabel with the resource URI, a language tag and the expected text.
 */
package org.obtefen.server.client.uilabel;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;

public class NodeLabelUpdateTest1 extends AbstractLabelUpdateTest {

    public static final String BASE_URI_PIZZA = "http://tests.topbraid.org/examples/pizza.owl";
    /**
     * The full resource URI is the base URI followed by the fragment #CheeseyPizza.
     */
    public static final String CheesyPizza = BASE_URI_PIZZA + "#CheeseyPizza";
    protected String expectedLabel = "CheeseyPizza";

    @BeforeClass
    public static void loadPizza() throws Exception {
        TestDataUtils.needsTestOntology(BASE_URI_PIZZA);
    }

    public NodeLabelUpdateTest1() throws UnsupportedEncodingException {
        super(BASE_URI_PIZZA);
    }

    @Test
    public void testLabelEn() throws HttpException, IOException {
        testLabel(CheesyPizza, "en", "CheeseyPizza");
    }

    @Test
    public void testLabelFr() throws HttpException, IOException {
        // French expects the same text as English, while Portuguese expects a different one.
        testLabel(CheesyPizza, "fr", "CheeseyPizza");
    }

    @Test
    public void testLabelPt() throws HttpException, IOException {
        testLabel(CheesyPizza, "pt", "PizzaComQueijo");
    }
    
    @Override
	protected boolean useStartAppSession() {
        return true;
    }
}
