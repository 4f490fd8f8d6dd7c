/*
 * Client-side tests for the server's createUniqueURI action against the pizza test ontology,
 * shared by subclasses that differ only in useStartAppSession. Each test goes through createURI,
 * which opens a request, adds the action with a typed URI and a label, posts it, and reads the uri
 * attribute of the uniqueURI reply. The tests check three things: a usable typed URI comes back
 * unchanged, a label alone or a bad namespace yields the ontology namespace plus the label, and
 * URIs already in the ontology are not handed out again.
 */
package org.obtefen.server.client.createuri;

import java.io.IOException;

import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.httpclient.HttpException;
import org.apache.xerces.util.XMLChar;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.GraphTestSession;
import org.obtefen.server.client.XMLChecker;
import org.w3c.dom.Element;

public abstract class AbsTestCreateURI extends AbstractGraphTest {
	
	/**
	 * Default namespace expected when no usable namespace is typed in; checkInNamespace strips it
	 * off to test the local name.
	 */
	private static String PIZZA_NS = "http://tests.topbraid.org/examples/pizza.owl#";

	@BeforeClass
	public static void loadPizza() throws Exception {
		// The pizza ontology must be present before any test runs, since the expectations rely on
		// its namespace and its existing CheeseyPizza resource.
		TestDataUtils.needsTestOntology("http://tests.topbraid.org/examples/pizza.owl");
	}
	
	protected AbsTestCreateURI() {
		super("http://tests.topbraid.org/examples/pizza.owl");
	}


	@Test
	public void testNoHints() throws IOException {
		// With neither a URI nor a label, any fresh URI in the ontology namespace is accepted.
		String rslt = createURI(null, null);
		checkInNamespace(rslt, PIZZA_NS);		
	}

	/**
	 * Two checks: the result starts with ns, and the rest is a valid XML NCName; ns + "foo" leaves
	 * "foo", which passes, while a leftover with a '/' or a leading digit fails.
	 */
	private void checkInNamespace(String rslt, String ns) {
		ctSession.assertTrue("Not in correct namespace: " + ns, rslt.startsWith(ns));
		ctSession.assertTrue("Local name must be NCName", XMLChar.isValidNCName(rslt.substring(ns.length())));
	}

	@Test
	public void testPerfectResult1() throws IOException {
		// A well-formed typed URI not yet in use must come back exactly as given.
		testPerfect("eg:a#a", null);
	}	

	@Test
	public void testPerfectResult2() throws IOException {
		// With a typed URI present, the label must have no effect on the result.
		testPerfect("eg:b#a", "ignored");
	}	
	
	@Test
	public void testPerfectLabel() throws IOException {
		// A label alone becomes the local name in the default namespace, so "foo" gives PIZZA_NS +
		// "foo".
		testMustBeThis(null, "foo", "http://tests.topbraid.org/examples/pizza.owl#foo");
	}	

	@Test
	public void testPerfectNsAndLabel() throws IOException {
		// A namespace ending in '#' is joined with the label, so "perfect:namespace#" and "foo"
		// give "perfect:namespace#foo".
		testMustBeThis("perfect:namespace#", "foo", "perfect:namespace#foo");
	}	

	@Test
	public void testBadNsAndLabel() throws IOException {
		// A typed value that is not usable as a namespace falls back to PIZZA_NS, keeping the
		// label as the local name.
		testMustBeThis("notANamespaceURI", "banana", "http://tests.topbraid.org/examples/pizza.owl#banana");		
	}
	
	// TODO: do a sparql query or some such and make sure that the thing is unique
	@SuppressWarnings("unused")
	public void createTwiceWithURI() throws IOException {
		String ns = "eg:c#";		
		String newURI = ns + "c";
		String rslt1 = createURI(newURI, null);		
		String rslt2 = createURI(newURI, null);
	
		ctSession.assertNotEquals("Two calls must give different URIs", rslt1, rslt2);

		checkInNamespace(rslt1, ns);
		checkInNamespace(rslt2, ns);
		
		ctSession.assertFalse("ah", true);

	}
	
	@SuppressWarnings("unused")
	public void createTwiceWithLabel() throws IOException {
		String rslt1 = createURI(null, "baz");		
		String rslt2 = createURI(null, "baz");		
		ctSession.assertNotEquals("Two calls must give different URIs", rslt1, rslt2);
		// No perfect result with a label, so we may go with bad ns/label
		checkInNamespace(rslt1, PIZZA_NS);
		checkInNamespace(rslt2, PIZZA_NS);		
	}

	@SuppressWarnings("unused")
	public void createTwiceLabelThenURI() throws IOException {
		String rslt1 = createURI(null, "baz");		
		// The second request types exactly the URI the first label maps to, so its result must
		// differ from the first and must not take its local name from the "ignored" label.
		String rslt2 = createURI(PIZZA_NS + "baz", "ignored");		
		ctSession.assertNotEquals("Two calls must give different URIs", rslt1, rslt2);
		// No perfect result with a label, so we may go with bad ns/label
		checkInNamespace(rslt1, PIZZA_NS);
		checkInNamespace(rslt2, PIZZA_NS);
		ctSession.assertFalse("local suggestion should be ignored", rslt2.contains("gnore"));
	}

	
	@Test	
	public void createPreexistingURI() throws HttpException, IOException {
		// CheeseyPizza already exists in the loaded ontology, so asking for it must yield some
		// other URI in the same namespace.
		String rslt = createURI("http://tests.topbraid.org/examples/pizza.owl#CheeseyPizza", null);
		ctSession.assertNotEquals("already exists", "http://tests.topbraid.org/examples/pizza.owl#CheeseyPizza", rslt);
		checkInNamespace(rslt, PIZZA_NS);		
	}

	@Test	
	public void createPreexistingLabel() throws HttpException, IOException {
		// A label matching an existing local name must likewise avoid the taken URI.
		String rslt = createURI(null, "CheeseyPizza");
		ctSession.assertNotEquals("already exists", "http://tests.topbraid.org/examples/pizza.owl#CheeseyPizza", rslt);
		checkInNamespace(rslt, PIZZA_NS);		
	}

	@SuppressWarnings("unused")
	public void createTwiceURIThenLabel() throws HttpException, IOException {
		String rslt2 = createURI(PIZZA_NS + "baz", "ignored");
		String rslt1 = createURI(null, "baz");		
		ctSession.assertNotEquals("Two calls must give different URIs", rslt1, rslt2);
		// No perfect result with a label, so we may go with bad ns/label
		checkInNamespace(rslt1, PIZZA_NS);
		checkInNamespace(rslt2, PIZZA_NS);
		ctSession.assertFalse("local suggestion should be ignored", rslt2.contains("gnore"));
	}
	
	private void testPerfect(String newUri, String label) throws HttpException,
			IOException {
		String expected = newUri;
		testMustBeThis(newUri, label, expected);
	}

	private void testMustBeThis(String newUri, String label, String expected)
			throws HttpException, IOException {
		ctSession.assertEquals("required result not achieved", expected, createURI(newUri, label));
	}

	private String createURI(final String newUri, String label) throws HttpException, IOException {
	    // One-element array lets the anonymous checker hand the value back, since it can only read
	    // effectively final locals; the value stays null unless received runs.
	    final String[] rslt= new String[1];
	    open();
	    // The createUniqueURI action gets the parameters label and typedInURI, with nulls sent as
	    // empty strings through notNull.
	    addAction(new XMLChecker() {
	        
	        @Override
	        protected void received(Element el) throws XPathExpressionException {            
	            // Takes the uri attribute of the uniqueURI child of the reply element as a string.
	            rslt[0] = (String) GraphTestSession.xpath.evaluate("uniqueURI/@uri", el, XPathConstants.STRING);
	        }
	    }, "createUniqueURI", "label", notNull(label),
	        "typedInURI", notNull(newUri));	    
	    // rslt[0] is read only after this returns, so the result depends on the checker having run
	    // during post.
	    post();
	    return rslt[0];
	}

	/**
	 * Maps null to an empty string; any other value passes unchanged.
	 */
	private String notNull(String value) {
		return value == null ? "" : value;
	}

}
