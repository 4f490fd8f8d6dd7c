/*
 * Client tests for the server's label dictionary on the kennedys test ontology, queried through
 * findByLabel with a class URI, a maximum count and either a search string or a cursor id. They
 * check ordering and paging with an open cursor, case-insensitive matching and the maximum. They
 * also check that additions, deletions and type changes show up in results both before and after
 * commitChanges. Event tests write a label and a type to the app graph in either order and expect
 * one hit there. A second instance committing a change must expire a cursor opened earlier, and
 * subclasses choose the session kind through useStartAppSession.
 */
package org.obtefen.server.client.dictionaries;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.AbstractGraphTest;
import org.obtefen.server.client.XPathChecker;
import org.obtefen.server.dictionary.DictionaryException;

public abstract class AbsDictionariesTest extends AbstractGraphTest {

	/**
	 * Class of the test event; it is protected so subclasses can also search for the event in the
	 * data graph.
	 */
	protected static final String EVENT = "http://server.obtefen.org/2008/ensemble#UsersInterestMetaClass"; 

	/** again an assumption that the base uri has the same name as the ontology */
	private static final String BASE_URI_KENNEDIES = "http://tests.topbraid.org/examples/kennedys";

	/**
	 * Class whose instances most dictionary searches here run over.
	 */
	private static final String PERSON = BASE_URI_KENNEDIES + "#Person";

	//TODO: also test nested dictionary behaviour now done with test rules
	protected AbsDictionariesTest() {
		// Base URI without the .owl suffix; loadSimple appends the suffix to load the file.
		super(BASE_URI_KENNEDIES);
	}

	@BeforeClass
	public static void loadSimple() throws Exception {
		TestDataUtils.needsTestOntology(BASE_URI_KENNEDIES  + ".owl");
	}
	
	@Test
	public void test2ConsecutiveCallsAndOrder() throws HttpException, IOException {
		// assuming this is camel case aware and therefore one single label
		String label = "" ;// should return all
		// An empty search string matches every person, so with maximum 3 the first page holds the
		// first three names in alphabetical order and carries an openCursorId.
		String rslt = findByLabelWithReturn(PERSON, "3", "string", label,
				"findByLabelMatches[@openCursorId]", 
				"findByLabelMatches/resource[1][@matched='Alfred Tucker ']",
				"findByLabelMatches/resource[2][@matched='Alina Mojica ']",
				"findByLabelMatches/resource[3][@matched='Amanda Smith ']");
		// Passing the returned cursor id as openCursorId instead of a string continues from the
		// fourth match, so with maximum 4 the next four names follow in order.
		findByLabel(PERSON, "4", "openCursorId", rslt, 
				"findByLabelMatches[@openCursorId]",
				"findByLabelMatches/resource[1][@matched='Andrew Cuomo ']",
				"findByLabelMatches/resource[2][@matched='Anne Kelly ']",
				"findByLabelMatches/resource[3][@matched='Anthony Shriver ']",
				"findByLabelMatches/resource[4][@matched='Aristotle Onassis']");
	}
	
	@Test
	public void testCaptalization() throws HttpException, IOException {

		// "jo" and "JO" must both find the same five people, so matching ignores case.
		findByLabel(PERSON, "-1", "string", "jo", "count(findByLabelMatches/resource)=5");
		findByLabel(PERSON, "-1", "string", "JO", "count(findByLabelMatches/resource)=5");

		
	}

	@Test
	public void testMax() throws HttpException, IOException {
		// Since matching ignores case, "Jo" also has five matches, and maximum 4 caps the result
		// at four of them.
		findByLabel(PERSON, "4", "string", "Jo", "count(findByLabelMatches/resource)=4");
	}	

	@Test
	public void testFindLabel() throws HttpException, IOException, DictionaryException, URISyntaxException {
		// Starts from zero hits, so the later counts of 1 and 0 can only come from the added and
		// deleted triple.
		findByLabel(PERSON, "-1", "string", "notInDictionary", "count(findByLabelMatches/resource)=0");
		
		String newUri = BASE_URI_KENNEDIES + "#notInDictionary";
		// Only an rdf:type triple is added, with no label triple, yet the search for
		// "notInDictionary" must then find one person before any commit.
		add(newUri, RDF.type.toString(), PERSON);
		executeChange();
		
		// dictionary updates should now happen immediately on client side uncommited changes 
		findByLabel(PERSON, "-1", "string", "notInDictionary", "count(findByLabelMatches/resource)=1");
		// Make sure it stays the same on the server too
		commit("committedChanges[@changes='1']");
		// After the commit reports exactly one change, the count must still be 1.
		findByLabel(PERSON, "-1", "string", "notInDictionary", "count(findByLabelMatches/resource)=1");
		
		// delete it again
		delete(newUri, RDF.type.toString(), PERSON);
		executeChange();
		findByLabel(PERSON, "-1", "string", "notInDictionary", "count(findByLabelMatches/resource)=0");
		// Make sure it stays the same on the server too
		commit("committedChanges[@changes='1']");
		findByLabel(PERSON, "-1", "string", "notInDictionary", "count(findByLabelMatches/resource)=0");		
	}

	/**
	 * Wraps the XPath assertions in one XPathChecker; testConcurrencyHandling calls it with none.
	 */
	private void commit(String... xpathWhichMustBeTrue)
			throws HttpException, IOException {
		commit(new XPathChecker(xpathWhichMustBeTrue));
	}
	
	
	/**
	 * Sends commitChanges as a request of its own, so open and post bracket it here rather than in
	 * the caller.
	 */
	private void commit(XPathChecker xPathChecker) throws HttpException, IOException {
		open();
		addAction(xPathChecker, "commitChanges");
		post();		
	}
	
	
	@Test
	public void testExecuteChangeLabel() throws HttpException, IOException {
		// A fresh blank node labelled "A label"; the reply to executeChange must contain an
		// updateLabel element carrying that label.
		Node anon = Node.createAnon();
		String label = "A label";
		open();
		add(Triple.create(anon, RDFS.label.asNode(), Node.createLiteral(label)));
		executeChange("updateLabel[@label='" + label + "']");
		post();
		
	}
	
	@Test
	public void testEventCreationTypeFirst() throws Exception {
		testEventCreation(true);		
		findByLabelOnAppGraph(EVENT, "-1", "string", "Test Event", "count(findByLabelMatches/resource)=1");		
	}
	
	@Test
	public void testEventCreationLabelFirst() throws Exception {
		testEventCreation(false);		
		findByLabelOnAppGraph(EVENT, "-1", "string", "Test Event", "count(findByLabelMatches/resource)=1");		
	}

	/**
	 * Opens once, then each helper adds one triple to the app graph and posts it, so type and
	 * label arrive as separate changes, in the order typeFirst picks.
	 */
	protected void testEventCreation(boolean typeFirst) throws HttpException,
			IOException {
		open();					
		// create an event
		Node event = Node.createURI("http://server.topbraid.org/dynamic/configurable#TestEvent");
		if(typeFirst) {
			createEventType(event);
			createEventLabel(event);
		} else {
			createEventLabel(event);
			createEventType(event);
		}
	}

	private void createEventLabel(Node event) throws HttpException, IOException {
		addToAppGraph(Triple.create(event, RDFS.label.asNode(), Node.createLiteral("Test Event")));			
		executeChangeToAppGraph();
		post();
	}

	private void createEventType(Node event) throws HttpException, IOException {
		Node eventType = Node.createURI(EVENT);
		addToAppGraph(Triple.create(event, RDF.type.asNode(), eventType));			
		executeChangeToAppGraph();
		post();
	}

	
	@Test
	public void testConcurrencyHandling() throws Exception {
		// Opens a cursor over all persons with maximum 3 and keeps its id for the final request.
		String rslt = findByLabelWithReturn(PERSON, "3", "string", "");
		// Second instance on the plain session start; the anonymous subclass only supplies
		// useStartAppSession.
		AbsDictionariesTest test = new AbsDictionariesTest() {

			@Override
			protected boolean useStartAppSession() {
				return false;
			}					
		};
		// The other instance makes and commits a label change, after which reusing the first
		// cursor must report cursorExpired.
		test.testExecuteChangeLabel();
		test.commit();
		findByLabel(PERSON, "-1", "openCursorId", rslt, "findByLabelMatches/error[@msg='cursorExpired']");
	}
	
	@Ignore
	@Test
	public void testCreateDictHandler() throws HttpException, IOException {
		XPathChecker xPathChecker = new XPathChecker("@dictionaryCreated='true'");
		open();
		addAction(xPathChecker, "createDict", "baseUri", BASE_URI_KENNEDIES);
		post();	
		findByLabel(PERSON, "-1", "string", "AlfredTucker", "count(findByLabelMatches/resource)=1");		
	}
	
	@Test
	public void testAutocompleteForChangedType() throws HttpException, IOException {
		open();
		// Preconditions: AlfredTucker is a Person and not a College, and one Person search finds
		// him.
		contains(false,"http://tests.topbraid.org/examples/kennedys#AlfredTucker",RDF.type.toString(),"http://tests.topbraid.org/examples/kennedys#College");
		contains(true,"http://tests.topbraid.org/examples/kennedys#AlfredTucker",RDF.type.toString(),PERSON);
		findByLabel(PERSON, "-1", "string", "AlfredTucker", "count(findByLabelMatches/resource)=1");
		// Deletion and addition go in one change, swapping the type in a single step; afterwards
		// he must be found under College only.
		delete("http://tests.topbraid.org/examples/kennedys#AlfredTucker",RDF.type.toString(),PERSON);
		add("http://tests.topbraid.org/examples/kennedys#AlfredTucker",RDF.type.toString(),"http://tests.topbraid.org/examples/kennedys#College");
		executeChange();
		post();
		findByLabel(PERSON, "-1", "string", "AlfredTucker", "count(findByLabelMatches/resource)=0");
		findByLabel("http://tests.topbraid.org/examples/kennedys#College", "-1", "string", "AlfredTucker", "count(findByLabelMatches/resource)=1");
	}
	
	// TODO: Test Add and delete.
	
}
