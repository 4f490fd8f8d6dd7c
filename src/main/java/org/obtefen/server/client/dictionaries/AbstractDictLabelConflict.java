/*
 * Abstract JUnit base for label-search tests against the name-conflicts graph, which its
 * constructor passes to the superclass. A static setup step first makes sure two test ontologies
 * are loaded. Each test then calls the inherited findByLabel on the same andre resource, changing
 * only the search text and the XPath paths it expects in the findByLabelMatches results.
 */
package org.obtefen.server.client.dictionaries;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;

public abstract class AbstractDictLabelConflict extends AbstractGraphTest {
    public static final String ANDRE = "http://tests.topbraid.org/dictionaries/andre";

    public static final String NAME_CONFLICTS = "http://tests.topbraid.org/dictionaries/nameConflicts";

    /**
     * Every subclass runs its tests against the NAME_CONFLICTS graph, not ANDRE.
     */
    protected AbstractDictLabelConflict() {
        super(NAME_CONFLICTS);
    }
    @BeforeClass
    public static void loadSimple() throws Exception {
        // The file names come from each graph URI plus ".n3", so both ontologies must exist before
        // any test in the class runs.
        TestDataUtils.needsTestOntology(NAME_CONFLICTS + ".n3");
        TestDataUtils.needsTestOntology(ANDRE + ".n3");
    }
        
        @Test
        public void testConflict() throws HttpException, IOException {
       // assuming this is camel case aware and therefore one single label
                findByLabel(ANDRE + "#Test", "-1", "string", "test",
                                "findByLabelMatches/resource[1][@matched='andre:AnNew_Test']",
                                "findByLabelMatches/resource[2][@matched='conflict:Test']",
                                "findByLabelMatches/resource[3][@matched='Test1']",
                                "findByLabelMatches/resource[4][@matched='andre:Test_1']",
                                "findByLabelMatches/resource[5][@matched='conflict:Test_1']",
                                "findByLabelMatches/resource[6][@matched='Test_2']");
        }
        
        @Test
        public void testConflict2() throws HttpException, IOException {
            // Searching "tist" expects five positional matches, with the two andre labels before
            // the three conflict labels.
            findByLabel(ANDRE + "#Test", "-1", "string", "tist",
                "findByLabelMatches/resource[1][@matched='andre:Test1']",
                "findByLabelMatches/resource[2][@matched='andre:Test_1']",
                "findByLabelMatches/resource[3][@matched='conflict:Test']",
                "findByLabelMatches/resource[4][@matched='conflict:Test_1']",
                "findByLabelMatches/resource[5][@matched='conflict:Test_2']"                             
            );
        }
        

}
