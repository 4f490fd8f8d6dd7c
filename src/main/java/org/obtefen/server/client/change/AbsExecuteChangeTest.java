/*
 * Exercises executeChange on the simple graph. Each test queues add and delete patterns, in which
 * null matches any node, and executes them. It then checks the changeExecuted added and deleted
 * counts and whether the resulting triples are present. Further tests list the system triples
 * returned by findSPO and roll back an executed change, then repeat it.
 */
package org.obtefen.server.client.change;

import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;
import com.hp.hpl.jena.vocabulary.XSD;

import java.io.IOException;

import org.apache.commons.httpclient.HttpException;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;

/**
 * Simple tests of executing changes against the simple test graph in the registry
 *
 */
public abstract class AbsExecuteChangeTest extends AbstractGraphTest {
    public static final String BASE = "http://tests.topbraid.org/core/simple";
    @BeforeClass
    public static void loadSimple() throws Exception {
        TestDataUtils.needsTestOntology(BASE + ".n3");
    }
    protected AbsExecuteChangeTest() {
        super(BASE);
    }

    @Test
    public void testAdd1() throws HttpException,IOException {
        open();
        add("a:#s", "b:#p", "c:#o");
        executeChange("changeExecuted[@added='1'][@deleted='0']");
        post();
        contains(true, "a:#s", "b:#p", "c:#o");
    }
    @Test
    public void testDelete1() throws HttpException,IOException {
        open();
        delete("a:#s", "a:#p", "a:#o");
        executeChange("changeExecuted[@added='0'][@deleted='1']");
        post();
        contains(false, "a:#s", "a:#p", "a:#o");
    }
    @Test
    public void testDeletePattern() throws HttpException,IOException {
        open();
        // The three patterns go into one change, so their deletions are counted together as 3.
        delete("b:#s", null, "b:#o");
        delete("c:#s", null, "c:#o");
        delete("c:#s", "c:#p", null);
        executeChange("changeExecuted[@added='0'][@deleted='3']");
        // A separate change has its own counts: this pattern removes two triples.
        delete("a:#s", null, "a:#o");
        executeChange("changeExecuted[@added='0'][@deleted='2']");
        post();
        Assert.assertTrue("All triples should be deleted", graphSession.graph.isEmpty());
    }
    @Test
    public void testDeleteAll() throws HttpException,IOException {
        open();
        delete(null, null, null);
        // Deleting everything reports more than 200 deletions, far more than the triples the
        // pattern tests remove.
        executeChange("changeExecuted[@added='0'][@deleted>200]");
        post();
        Assert.assertTrue("All triples should be deleted", graphSession.graph.isEmpty());
    }
    @Test
    public void testAddAndDelete1() throws HttpException,IOException {
        open();
        delete("a:#s", "a:#p", "a:#o");
        add("a:#s", "a:#p", "a:#o");
        // The same triple is deleted and re-added in one change. The counts report one of each,
        // but the response must contain no delete/triple.
        executeChange("not(.//delete/triple)", "changeExecuted[@added='1'][@deleted='1']");
        post();
        contains(true, "a:#s", "a:#p", "a:#o");
    }
    @Test
    public void testAddAndDelete1WithMatchListener() throws HttpException,IOException {
        open();
        delete("a:#s", "a:#p", "a:#o");
        add("a:#s", "a:#p", "a:#o");
        executeChange("not(.//delete/triple)", "changeExecuted[@added='1'][@deleted='1']");
        post();
        contains(true, "a:#s", "a:#p", "a:#o");
    }
    @Test
    public void testFindSystemTriplesStarStarStar() throws HttpException,IOException {
        open();
        // findSPO with no pattern must return more than 200 triples.
        addAction(new XPathChecker("count(.//add/triple)>200"){
            // These two expressions check specific system triples by their encoded subject,
            // predicate and object. They are supplied when the response arrives.
            @Override protected String[] lateTests() {
                return new String[]{
                        "updateRDF/add/triple[@s='" +encode(XSD.base64Binary.asNode()) +"']"
                        + "[@p='" +encode(RDF.type.asNode()) +"']"
                        + "[@o='" +encode(RDFS.Datatype.asNode()) +"']",
                        "updateRDF/add/triple[@s='" + encodeURI(OWL.getURI() + "versionIRI")
                        + "'][@p='" +encode(RDF.type.asNode()) +"']"
                        + "[@o='" +encode(OWL.OntologyProperty.asNode()) +"']"
                     };
            }}, "findSPO");
        post();
    }

    @Test
    public void testAddAndDeletePatternA() throws HttpException,IOException {
        open();
        addAction(new XPathChecker(), "findSPO");
        contains(true, OWL.Thing.getURI(), RDFS.subClassOf.getURI(), RDFS.Resource.getURI());
        delete(null, null, null);
        add("a:#s", "a:#p", "a:#o");
        // Delete-all plus one add must report 1 added and at least 5 deleted.
        executeChange("changeExecuted[@added='1'][@deleted>=5]");
        post();
        contains(false, OWL.Thing.getURI(), RDFS.subClassOf.getURI(), RDFS.Resource.getURI());
        contains(true, "a:#s", "a:#p", "a:#o");
    }
    @Test
    public void testAddAndDeletePatternB() throws HttpException,IOException {
        open();
        // This removes both a:#p and b:#p between a:#s and a:#o, so the change reports 2 deleted,
        // as the checks after the post confirm.
        delete("a:#s", null, "a:#o");
        add("a:#s", "c:#p", "a:#o");
        executeChange("changeExecuted[@added='1'][@deleted='2']");
        post();
        contains(false, "a:#s", "a:#p", "a:#o");
        contains(false, "a:#s", "b:#p", "a:#o");
        contains(true, "a:#s", "c:#p", "a:#o");
    }
    @Test
    public void testWithRollback() throws HttpException,IOException {
        // As with the count test, this test returns at once when TB.hasNature(38) holds.
        if (TB.hasNature(38)) {
            return;
        }
        open();
        delete("a:#s", null, "a:#o");
        add("a:#s", "c:#p", "a:#o");
        executeChange("changeExecuted[@added='1'][@deleted='2']");
        post();
        // The rollback undoes 1 change made of 3 triples: the 2 deleted plus the 1 added.
        addAction(new XPathChecker(
            "rolledBackChanges[@changes='1'][@triples='3']",
            "updateRDF/delete/triple"),
            "rollBackChanges");
        // This repeat is queued in the same post as the rollback.
        delete("a:#s", null, "a:#o");   // check can repeat delete
        add("a:#s", "c:#p", "a:#o");    // check can repeat add
        executeChange("changeExecuted[@added='1'][@deleted='2']");
        post();
    }
    @Test
    public void testWithRollback2() throws HttpException,IOException {
        if (TB.hasNature(38)) {
            return;
        }
        open();
        delete("a:#s", null, "a:#o");
        add("a:#s", "c:#p", "a:#o");
        executeChange("changeExecuted[@added='1'][@deleted='2']");
        post();
        addAction(new XPathChecker(
                "rolledBackChanges[@changes='1'][@triples='3']",
                "updateRDF/delete/triple"),
                "rollBackChanges");
            // Here the rollback is posted on its own before the change is repeated.
            post();
        delete("a:#s", null, "a:#o");   // check can repeat delete
        add("a:#s", "c:#p", "a:#o");    // check can repeat add
        executeChange("changeExecuted[@added='1'][@deleted='2']");
        post();
    }
}
