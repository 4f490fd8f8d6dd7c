/*
 * Checks that a registered count of rdf:type Person instances in kennedys follows an executed
 * change and a rollback. The test adds one Person, executes the change, then rolls it back and
 * expects a fixed total.
 */
package org.obtefen.server.client.change;

import com.hp.hpl.jena.vocabulary.RDF;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;

public abstract class AbsCountTest extends AbstractGraphTest {
    private static final String BASE_URI_KENNEDIES = "http://tests.topbraid.org/examples/kennedys";
    private static final String PERSON = BASE_URI_KENNEDIES + "#Person";

    protected AbsCountTest() {
        super(BASE_URI_KENNEDIES);
    }

    @BeforeClass
    public static void loadSimple() throws Exception {
        TestDataUtils.needsTestOntology(BASE_URI_KENNEDIES +".owl");
    }
    @Test public void testCountWithRollback() throws HttpException,IOException {
        // The test returns without doing anything when TB.hasNature(38) holds.
        if (TB.hasNature(38)) {
            return;
        }
        open();
        // The empty checker accepts any response; this action only registers the count.
        addAction(new XPathChecker(),
                "count", "predicate", encodeURI(RDF.type.toString()),
                "object", encodeURI(PERSON));
        add("a:#s", RDF.type.toString(), PERSON);
        executeChange();
        post();
        // Once the change is rolled back, the reported total must be 74.
        addAction(new XPathChecker("allCounts[@total='74']"), "rollBackChanges");
        post();
    }
}
