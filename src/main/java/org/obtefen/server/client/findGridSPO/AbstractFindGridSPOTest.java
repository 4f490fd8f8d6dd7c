/*
 * Tests the findGridSPO server action against the Kennedys test ontology. Each test opens a graph
 * session, queues one findGridSPO action with its parameters, and posts it; an XPathChecker then
 * asserts how many triples come back under updateRDF/add. Concrete subclasses choose how the
 * session is started by overriding useStartAppSession. In testGrid the order of calls matters: the
 * first post yields an openCursorId, and the second post needs that id to continue the same query.
 */
package org.obtefen.server.client.findGridSPO;

import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.GraphTestSession;
import org.obtefen.server.client.XPathChecker;
import org.w3c.dom.Element;

public abstract class AbstractFindGridSPOTest extends AbstractGraphTest {

	private static final String BASE_URI_KENNEDIES = "http://tests.topbraid.org/examples/kennedys";
	private static final String PERSON = "http://tests.topbraid.org/examples/kennedys#Person";
	private static final String GENDER = "http://tests.topbraid.org/examples/kennedys#gender";
	private static final String BIRTHYEAR = "http://tests.topbraid.org/examples/kennedys#birthYear";

	protected AbstractFindGridSPOTest() {
		super(BASE_URI_KENNEDIES);
	}

	@BeforeClass
	public static void loadSimple() throws Exception {
		// Runs once before any test, so the Kennedys ontology is available before a session opens
		// on its base URI.
		TestDataUtils.needsTestOntology(BASE_URI_KENNEDIES + ".owl");
	}

	@Test
	public void testGrid() throws HttpException, IOException {
		// A one-element array lets the anonymous checker hand the cursor id back to this method,
		// because captured locals must be effectively final.
		final String[] rslt = new String[1];
		XPathChecker xPathChecker = new XPathChecker("count(updateRDF/add/triple)=30") {
			@Override
			protected void received(Element el)
					throws XPathExpressionException {
				// Reads the openCursorId attribute from anywhere in the response before the
				// inherited count check runs, so the id is kept even if that check fails.
				rslt[0] = (String)GraphTestSession.xpath.evaluate("//@openCursorId", el, XPathConstants.STRING);
				super.received(el);
			}
		};
		open();
		// Selects subjects whose rdf:type is Person and requests two grid columns, gender and
		// birthYear, with at most 10 rows per page.
		addAction(xPathChecker, "findGridSPO", "max0", "10",
				"predicate0", encodeURI(RDF.type.getURI()), "object0",
				encodeURI(PERSON), "gridProperty0",
				encodeURI(GENDER), "gridProperty1",
				encodeURI(BIRTHYEAR));
		post();
		// The follow-up request sends only the page size and the captured cursor id, not the
		// pattern, and again expects 30 triples.
		addAction(new XPathChecker("count(updateRDF/add/triple)=30"), "findGridSPO", "max0", "10",
				"openCursorId", rslt[0]);
		post();
	}

	@Test
	public void testGridRDFSComment() throws HttpException, IOException {
		open();
		// The same Person query with rdfs:comment as the only grid column must return exactly 10
		// triples.
		addAction(new XPathChecker("count(updateRDF/add/triple)=10"), "findGridSPO", "max0", "10",
				"predicate0", encodeURI(RDF.type.getURI()), "object0",
				encodeURI(PERSON), "gridProperty0",
				encodeURI(RDFS.comment.getURI()));
		post();
	}

	@Test
	public void testGrid2() throws HttpException, IOException {
		open();
		// Fixes the subject and the parent predicate instead of the object, and expects 6 triples.
		addAction(new XPathChecker("count(updateRDF/add/triple)=6"), "findGridSPO", "max", "10",
				"predicate0", encodeURI(BASE_URI_KENNEDIES + "#parent"),
				"subject0", encodeURI(BASE_URI_KENNEDIES + "#AmandaSmith"),
				"gridProperty0", encodeURI(GENDER), "gridProperty1",
				encodeURI(BIRTHYEAR));
		post();
	}

}
