/*
 * Checks that resource labels come back in the language chosen for the client session, for four
 * items of the multiLingualLabels test ontology. Each test names an item, a language tag and the
 * label it expects, and hands them to testLabel, which sends the request and applies the XPath
 * check. Tags are written in mixed case, such as eN-uS and en-Gb, so every expected label must
 * also be returned when the tag's case differs from the usual form.
 */
package org.obtefen.server.client.uilabel;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;

public abstract class AbsMultiLingualLabelTests extends AbstractLabelUpdateTest {

    public static String BASE_URI = "http://tests.topbraid.org/examples/multiLingualLabels";

    @BeforeClass
    public static void loadOnt() throws Exception {
        TestDataUtils.needsTestOntology(BASE_URI + ".rdf");
    }

    public AbsMultiLingualLabelTests() {
        super(BASE_URI);
    }

    @Test
    public void testLabelDoorIt() throws HttpException, IOException {
        testLabel(BASE_URI + "#i1", "it", "porta");
    }

    @Test
    public void testLabelDoorEn() throws HttpException, IOException {
        testLabel(BASE_URI + "#i1", "en", "door");
    }

    @Test
    public void testLabelDoorEnGB() throws HttpException, IOException {
        testLabel(BASE_URI + "#i1", "en-gb", "door");
    }

    @Test
    public void testLabelDoorEnUS() throws HttpException, IOException {
        testLabel(BASE_URI + "#i1", "eN-uS", "door");
    }

    @Test
    public void testLabelLiftIt() throws HttpException, IOException {
        testLabel(BASE_URI + "#i2", "iT", "ascensore");
    }

    @Test
    public void testLabelLiftEnGB() throws HttpException, IOException {
        testLabel(BASE_URI + "#i2", "en-Gb", "lift");
    }

    @Test
    public void testLabelLiftEnUS() throws HttpException, IOException {
        // For i2 each English region has its own label (lift for en-Gb, elevator for eN-uS), while
        // i1 expects door under en, en-gb and eN-uS alike.
        testLabel(BASE_URI + "#i2", "eN-uS", "elevator");
    }
    
    @Test
    public void testLabelBedroomEnUS() throws HttpException, IOException {
        testLabel(BASE_URI + "#i3", "en-US", "bedroom");
    }

    @Test    
    public void testLabelPhoneEnGB() throws HttpException, IOException {
    	testLabel(BASE_URI + "#i4", "en-gb", "telephone");
    }
}
