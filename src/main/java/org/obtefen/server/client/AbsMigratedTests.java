/*
 * Abstract JUnit test base for requests against a travel example ontology; each test opens a
 * session, queues one action with a checker for its response, and posts it.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.w3c.dom.Element;

public abstract class AbsMigratedTests extends AbstractGraphTest {

	@BeforeClass
    public static void beforeTests() throws Exception {
        TestDataUtils.needsTestOntology("http://tests.topbraid.org/libraries/Examples/geotravel.owl");
        TestDataUtils.needsTestOntology("http://tests.server.obtefen.org/testdata/");
    }

    protected AbsMigratedTests() {
        super("http://tests.topbraid.org/libraries/Examples/geotravel.owl");
    }
    
    @Test
    public void test_DeleteMatch() throws Throwable {
        open();
        // Deleting by predicate rdf:type and object Capital alone must remove two triples and add
        // none, which matches the two Capital instances counted in test_simpleCount.
        addAction(new XPathChecker("changeExecuted/@added='0'",
                "changeExecuted/@deleted='2'"),
                "executeChange",
                "dp0", this.encodeURI(RDF.type.getURI()),
                "do0", this.encodeURI("http://tests.topbraid.org/libraries/Examples/geotravel.owl#Capital"));
        
        post();
    }
    
    @Test
    public void testAddTriple() throws Throwable {        
        open();        
        // Adds one triple typing owl:Thing as owl:Restriction; the response must report one
        // addition and no deletions or deleted triples.
        addAction(new XPathChecker("count(updateRDF/delete/triple)=0",
            "changeExecuted/@added='1'",
            "changeExecuted/@deleted='0'"),
            "executeChange",
            "ap0", this.encodeURI(RDF.type.getURI()),
            "ao0", this.encodeURI(OWL.Restriction.getURI()),
            "as0", this.encodeURI(OWL.Thing.getURI()));
        
        post();
    }
    
    @Test
    public void test_simpleCount() throws Throwable {
        open();        
        // Counts rdf:type triples grouped by their object and expects 2 for Capital, 2 for
        // RuralArea and 1 for Town.
        addAction(new XMLChecker() {            
            @Override
            protected void received(Element el) throws XPathExpressionException {
                count(el, "Capital", 2);
                count(el, "RuralArea", 2);
                count(el, "Town",  1);
            }
        },
        "count",
        "predicate", this.encodeURI(RDF.type.getURI()),
        "object",  "GROUP-BY");
        
        post();
    }

    /**
     * Finds the response id of the class resource by its URI, then reads the count whose groupBy
     * equals that id; a missing entry gives an empty string, which fails the comparison.
     */
    private void count(Element el, String localName, int cnt) throws XPathExpressionException {
        String id = (String) XPathChecker.xpath.evaluate(
                ".//resource[@uri='http://tests.topbraid.org/libraries/Examples/geotravel.owl#"+localName+"']/@id", el, XPathConstants.STRING);
        String count = (String) XPathChecker.xpath.evaluate(
                "allCounts/count[@groupBy='"+id+"']/@count", el, XPathConstants.STRING);
        Assert.assertEquals(localName+" count", cnt+"", count);
    }
}
