/*
 * Checks how paged finds over kennedys Person instances behave when the graph changes while a
 * cursor is open. Each test sends a listening find limited to 7 rows and captures the returned
 * openCursorId. It then applies a Mod, adding a new Person or deleting an existing one, directly
 * to the loaded graph. Next it asks the same cursor for more rows and expects that cursor's update
 * to be either not completed or to carry an error message. TestDetails chooses the action name,
 * request arguments and expected triple count, while Mod undoes its change in a finally block.
 */
package org.obtefen.server.client.change;

import com.hp.hpl.jena.graph.Graph;
import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.RDF;

import java.io.IOException;
import java.net.URI;
import java.util.Iterator;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.io.IO;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;
import org.w3c.dom.Element;

public abstract class AbsConcurrentModificationTest extends AbstractGraphTest {
    public final static String BASE = "http://tests.topbraid.org/examples/kennedys";

    private static final Node PERSON = Node.createURI(BASE + "#Person");
    private static final Node TYPE = RDF.type.asNode();
    /** Graph loaded from the kennedys ontology; changed and restored by the Mod classes */
    private final Graph kennedys;

    @BeforeClass
    public static void loadSimple() throws Exception {
        TestDataUtils.needsTestOntology(BASE + ".owl");
    }
    protected AbsConcurrentModificationTest() {
        super(BASE);

        Graph k = null;
        try {
            // An IOException leaves k null; the final field is assigned only once, after the try.
            k = IO.load(URI.create(BASE));
        } catch (IOException e) { // handled by null
        }
        kennedys = k;
    }
    @Test
    public void testFindNoGridSPOAddGet1() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new AddMod(), new FindNoGridSPODetails(), 1);
    }
    @Test
    public void testFindNoGridSPODeleteGet1() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new DeleteMod(), new FindNoGridSPODetails(), 1);
    }
    @Test
    public void testFindNoGridSPOAddGet3() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new AddMod(), new FindNoGridSPODetails(), 3);
    }
    @Test
    public void testFindNoGridSPODeleteGet3() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new DeleteMod(), new FindNoGridSPODetails(), 3);
    }

    @Test
    public void testFindGridSPOAddGet1() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new AddMod(), new FindGridSPODetails(), 1);
    }
    @Test
    public void testFindGridSPODeleteGet1() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new DeleteMod(), new FindGridSPODetails(), 1);
    }
    @Test
    public void testFindGridSPOAddGet3() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new AddMod(), new FindGridSPODetails(), 3);
    }
    @Test
    public void testFindGridSPODeleteGet3() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new DeleteMod(), new FindGridSPODetails(), 3);
    }

    @Test
    public void testFindSPOWithConcurrentAdd() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new AddMod(), new FindSPODetails(), 3);
    }
    @Test
    public void testFindSPOWithConcurrentDelete() throws HttpException,IOException {
        testFindXXSPOConcurrentMod(new DeleteMod(), new FindSPODetails(), 3);
    }

    /**
     * For example, AddMod with FindGridSPODetails and lastGetCount 3 does the following. It first
     * expects 14 added triples and a cursor id. It then adds an anonymous Person. Finally it
     * requests 3 more rows from that cursor with the grid property arguments.
     */
    private void testFindXXSPOConcurrentMod(Mod mod, TestDetails td, int lastGetCount) throws IOException,HttpException {
        // A one-element array lets the anonymous checker hand the captured cursor id back to this
        // method.
        final String[] cursor = new String[1];
        try {
            open();
            addAction(new XPathChecker("count(updateRDF/add/triple)=" + td.count(7), "updateRDF/add/@openCursorId"){
                @Override protected void received(Element el) throws XPathExpressionException {
                    super.received(el);
                    // The cursor id is stored while the first post processes its response.
                    cursor[0] = (String) xpath.evaluate("updateRDF/add/@openCursorId", el, XPathConstants.STRING);
                }},
                td.action(), td.args(7));
            post();
            mod.modify();
            // This check is built only after the first post, so it embeds the captured id. Moving
            // it earlier would embed null.
            addAction(new XPathChecker("updateRDF[add/@openCursorId='" + cursor[0] + "'][not(completed) or "
                    + " add/error/@msg]"),
                    td.action(), td.args(lastGetCount, "openCursorId", cursor[0]));
            post();
        }
        finally {
            // The graph is restored even when a post or an assertion fails.
            mod.unmodify();
        }
    }
    /**
     * Sends findGridSPO without the grid property arguments and keeps the default count, so the
     * first response must hold max triples.
     */
    private class FindNoGridSPODetails extends TestDetails{
        @Override String action() {
            return "findGridSPO";
        }
    }
    private class FindSPODetails extends TestDetails{
        @Override String action() {
            return "findSPO";
        }
    }
    private class FindGridSPODetails extends TestDetails{
        @Override public String action() {
            return  "findGridSPO";
        }
        /**
         * The grid property pair is placed before the shared pattern and paging arguments.
         */
        @Override public String[] args(int max, String ... more) {
            return concat(
                new String[]{"gridProperty0", encodeURI("http://tests.topbraid.org/examples/kennedys#birthYear")},
                super.args(max, more));
        }
        /**
         * For max 7, the first response must contain 14 added triples.
         */
        @Override public int count(int max) {
            return 2 * max;
        }
    }
    /**
     * Builds the rdf:type Person pattern request. Subclasses override only the action and, where
     * needed, the arguments and count.
     */
    private abstract class TestDetails {
        int count(int max) {
            return max;
        }
        abstract String action();
        /**
         * Any extra name/value pairs, such as openCursorId and its value, are appended after the
         * fixed ones.
         */
        String[] args(int max, String ... more) {
            return concat(new String[]{
                "listen", "true",
                "max0", String.valueOf(max),
                "object0", encode(PERSON),
                "predicate0", encode(TYPE),
            }, more);
        }
    }
    /**
     * Returns a new array holding the first array's elements followed by the second's, with
     * neither input changed.
     */
    private static String[] concat(String[] first, String[] second) {
        String[] result= new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Skips n matches and returns the next one, so n 8 gives the ninth match. Fewer matches make
     * next throw NoSuchElementException.
     */
    private static Triple getNth(Graph graph, int n, Triple pattern ) {
        Iterator<Triple> it = graph.find(pattern);
        while(n > 0) {
            it.next();
            n--;
        }
        return it.next();
    }
    private class DeleteMod extends Mod {
        private Triple deleteMe;
        private DeleteMod() {
            // The triple is chosen when the Mod is constructed, before any request is sent.
            deleteMe = getNth(kennedys, 8, Triple.createMatch(Node.ANY, TYPE,  PERSON));
        }
        @Override public void modify() {
                kennedys.delete(deleteMe);
        }
        @Override public void unmodify() {
                kennedys.add(deleteMe);
        }
    }
    private class AddMod extends Mod {
        /**
         * A fresh blank node means the added triple matches no existing triple, so unmodify
         * removes exactly this one.
         */
        private Triple addMe = Triple.create(Node.createAnon(), TYPE, PERSON);
        @Override public void modify() {
            kennedys.add(addMe);
        }
        @Override public void unmodify() {
            kennedys.delete(addMe);
        }
    }

    /**
     * Each concrete Mod pairs a graph change with its inverse. The test applies the change between
     * the two posts and always undoes it afterwards.
     */
    private abstract class Mod {
        public abstract void modify();
        public abstract void unmodify();
    }
}
