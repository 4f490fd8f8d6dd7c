/*
 * Opens an app session on the MultiPage application and locates nodes in the app graph by
 * single-match lookups. It then sends two executeChange actions, which give a stacked view a new
 * stack list cell, a type and a selected tab, and then select the tab again. It posts both, clears
 * graphSession and opens once more.
 */
package org.obtefen.server.client;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.graph.Triple;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.RDFS;

import java.io.IOException;
import java.util.Iterator;

import junit.framework.Assert;

import org.apache.commons.httpclient.HttpException;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.uilabel.AbsMultiLingualLabelTests;

public class MissingPageTest extends AbstractGraphTest {

	static final String APP = "http://testapps.topbraid.org/user-applications/MultiPage";

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void loadOnt() throws Exception {
		TestDataUtils.needsTestOntology(AbsMultiLingualLabelTests.BASE_URI
				+ ".rdf");
		TestDataUtils.needsTestOntology(APP + ".n3");
	}

	public MissingPageTest() {
		super(AbsMultiLingualLabelTests.BASE_URI);
	}

	@Override
	protected boolean useStartAppSession() {
		return true;
	}

	@Override
	protected String appUri() {
		return APP;
	}

	@Test
	public void testForMissingPage() throws HttpException, IOException {
		open();
		// Posted before any matchOne call, so the lookups below have the app session's graph to
		// search.
		addAppAction(new XPathChecker(), "findSPO");
		post();
		Node infoBox = matchOne(null, RDFS.label.asNode(), Node
				.createLiteral("B1"));
		String idInfoBox = encode(infoBox);
		Node selectedTab = Node
				.createURI("http://server.obtefen.org/2008/ensemble#selectedTab");
		String idSelectedTab = encode(selectedTab);
		Node stackedView = matchOne(null, selectedTab, infoBox);
		String idStackedView = encode(stackedView);

		String idRdfType = encode(RDF.type.asNode());
		String idRdfNil = encode(RDF.nil.asNode());
		Node first = RDF.first.asNode();
		String idRdfFirst = encode(first);
		String idRdfRest = encode(RDF.rest.asNode());

		Node hasStack = Node
				.createURI("http://server.obtefen.org/2008/ensemble#hasStack");
		String idHasStack = encode(hasStack);

		Node listCell = matchOne(stackedView, hasStack, null);
		// The stack's list cell must also be the cell whose rdf:first is the info box; if not, the
		// expected structure is wrong.
		Assert.assertEquals("expected graph structure", listCell, matchOne(
				null, first, infoBox));
		String idOldListCell = encode(listCell);

		Node classStackedView = Node
				.createURI("http://server.obtefen.org/2008/ensemble#StackedView");
		String idStackedViewClass = encode(classStackedView);
		String idNewListCell = encode(Node.createAnon());
		// Five add groups and four delete patterns are sent. The wildcard "*" lets one pattern,
		// such as ds0 on the old list cell, remove several triples, so the expected deleted count
		// is the server's total of removed triples and not the number of patterns. Attribute order
		// within a group does not matter, as in ao2 before ap2.
		addAppAction(new XPathChecker(
				"changeExecuted[@added='5'][@deleted='5']"), "executeChange",
				"as0", idStackedView, "ap0", idSelectedTab, "ao0", idInfoBox,

				"as1", idStackedView, "ap1", idRdfType, "ao1",
				idStackedViewClass,

				"ao2", idNewListCell, "ap2", idHasStack, "as2", idStackedView,

				"as3", idNewListCell, "ap3", idRdfFirst, "ao3", idInfoBox,

				"as4", idNewListCell, "ap4", idRdfRest, "ao4", idRdfNil,

				"ds0", idOldListCell, "dp0", "*", "do0", "*",

				"ds1", idStackedView, "dp1", idRdfType, "do1", "*",

				"ds2", idStackedView, "dp2", idHasStack, "do2", "*",

				"ds3", idStackedView, "dp3", idSelectedTab, "do3", "*",

				"label", "DragTabNavigator241 modified");
		// Deletes every selectedTab value of the stacked view and adds back the info box, so
		// exactly one triple is expected each way.
		addAppAction(new XPathChecker(
				"changeExecuted[@added='1'][@deleted='1']"), "executeChange",
				"ao0", idInfoBox, "ap0", idSelectedTab, "as0", idStackedView,

				"do0", "*", "dp0", idSelectedTab, "ds0", idStackedView,
				"label", "InfoBoxComponent282 selected");
		post();
		graphSession = null;

		open();

	}

	/**
	 * Finds the single triple matching the pattern and returns the node in
	 * the position given as null.
	 */
	private Node matchOne(Node s, Node p, Node o) {
		// which records the position of the last null argument, so exactly one of s, p and o
		// should be null. If more than one is null, the object position wins. With no match,
		// it.next throws rather than returning null.
		Triple.Field which = null;
		if (s == null) {
			which = Triple.Field.fieldSubject;
			s = Node.ANY;
		}
		if (p == null) {
			which = Triple.Field.fieldPredicate;
			p = Node.ANY;
		}
		if (o == null) {
			which = Triple.Field.fieldObject;
			o = Node.ANY;
		}
		Iterator<Triple> it = ctSession.appSession.graph.find(s, p, o);
		Triple match = it.next();
		Assert.assertFalse("matchOne matched two?", it.hasNext());
		return which.getField(match);
	}

}
