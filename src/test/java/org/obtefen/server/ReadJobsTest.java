/*
 * Tests the reading and searching actions through full request round trips: each test sends parts,
 * then reads node ids and pushed triples out of the XML reply. Answers are checked for the triples
 * pushed under updateRDF and for paging. For paging, a reply carries an openCursorId that a later
 * request passes back, with a new max, to get the rest. Several tests make uncommitted changes
 * first, to show that searches and counts include them.
 */
package org.obtefen.server;

import java.net.URLEncoder;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The reading and searching jobs: findSPO, findGridSPO, findByLabel,
 * sparqlSelect, pattern/abortPattern and count.
 */
public class ReadJobsTest extends AbstractServerTest {

	/**
	 * Graph for the findSPO test, which changes and commits it; R and P are the local-name
	 * prefixes of this graph and of PEOPLE.
	 */
	private static final String READ = "http://test.obtefen.org/readjobs";
	private static final String R = READ + "#";
	private static final String P = PEOPLE + "#";
	private static final String TYPE = "http://www.w3.org/1999/02/22-rdf-syntax-ns#type";

	/** @return the pushed triples (s, p, o are node ids) */
	private static int triples(Document reply, String s, String p, String o) throws Exception {
		// Builds an XPath predicate on each triple's s, p and o attributes. A null s or o drops
		// that test, so any subject or object counts, while p is always required. For example,
		// triples(r, null, type, null) counts every pushed rdf:type triple.
		return nodes(reply, "//updateRDF/add/triple[" + (s == null ? "" : "@s='" + s + "' and ") + "@p='" + p + "'"
				+ (o == null ? "" : " and @o='" + o + "'") + "]").getLength();
	}

	/**
	 * Joins the string values of the matched nodes with single spaces, in document order, and
	 * gives "" when nothing matches.
	 */
	private static String all(Document reply, String expr) throws Exception {
		NodeList list = nodes(reply, expr);
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < list.getLength(); i++) {
			b.append(i == 0 ? "" : " ").append(list.item(i).getNodeValue());
		}
		return b.toString();
	}

	@Test
	public void findSPOPagesAndPushesCommitsOfOthers() throws Exception {
		String a = startSession(READ), b = startSession(READ);
		// Part 0 asks for q1's likes triples. Part 1 asks for Members with max1 set to 2, so the
		// first reply holds two type triples and a cursor for the rest.
		Document r = post(newIds(a, R + "q1", R + "likes", R + "Member", TYPE),
				request("findSPO", a, "subject0='%C0' predicate0='%C1' predicate1='%C3' object1='%C2' max1='2'"));
		String q1 = nodeId(r, R + "q1"), likes = nodeId(r, R + "likes"), type = nodeId(r, TYPE);
		Assert.assertEquals(1, triples(r, q1, likes, null));
		Assert.assertEquals(2, triples(r, null, type, null));
		Assert.assertEquals(1, nodes(r, "//completed/match[@s='" + q1 + "' and @p='" + likes + "']").getLength());
		// Resuming with the cursor gives the third and last Member, and the empty openCursorId
		// shows that nothing is left.
		Document page = post(request("findSPO", a, "openCursorId='" + xpath(r, "//add/@openCursorId") + "' max0='2'"));
		Assert.assertEquals(1, triples(page, null, type, null));
		Assert.assertEquals("", xpath(page, "//add/@openCursorId"));
		// Listens on q1 likes, after which the other session commits q1 likes t4. Session a's next
		// noop receives that triple, with t4's new node id.
		post(request("findSPO", a, "subject0='%C0' predicate0='%C1' listen='true'"));
		post(newIds(b, R + "q1", R + "likes", R + "t4"), request("executeChange", b, "as0='%C0' ap0='%C1' ao0='%C2'"),
				request("commitChanges", b, ""));
		Document push = post(request("noop", a, ""));
		Assert.assertEquals(1, triples(push, q1, likes, nodeId(push, R + "t4")));
	}

	@Test
	public void findGridSPOSendsGridValues() throws Exception {
		String s = startSession(PEOPLE);
		// Asks for all Persons with age as the grid property. The reply holds three type triples
		// plus each row's age, such as albert's literal 41.
		Document r = post(newIds(s, P + "Person", TYPE, P + "age"),
				request("findGridSPO", s, "predicate0='%C1' object0='%C0' gridProperty0='%C2'"));
		Assert.assertEquals(3, triples(r, null, nodeId(r, TYPE), null));
		Assert.assertEquals(1, triples(r, nodeId(r, P + "albert"), nodeId(r, P + "age"),
				xpath(r, "//literal[@label='41']/@id")));
	}

	@Test
	public void findByLabelMergesUncommittedLabelsAndPages() throws Exception {
		String s = startSession(PEOPLE);
		// Alfred's label and Person type are added but not committed. With max 2, the search for
		// "al" returns Albert and Alfred in label order, and the cursor page returns Alice.
		Document r = post(newIds(s, P + "Person", P + "alfred", LABEL, TYPE, "Alfred"),
				request("executeChange", s, "as0='%C1' ap0='%C2' ao0='%C4' as1='%C1' ap1='%C3' ao1='%C0'"),
				request("findByLabel", s, "string='al' type='%C0' max='2'"));
		Assert.assertEquals("Albert Alfred", all(r, "//findByLabelMatches/resource/@matched"));
		Document page = post(request("findByLabel", s, "openCursorId='" + xpath(r, "//@openCursorId") + "' max='2'"));
		Assert.assertEquals("Alice", all(page, "//findByLabelMatches/resource/@matched"));
	}

	@Test
	public void findByLabelKeepsAnUncommittedLabelWhoseTypeIsDeleted() throws Exception {
		String s = startSession(PEOPLE);
		// Zed gets a label and the Person type, and the type is then deleted in a second change.
		// The untyped search for "Ze" still finds the uncommitted label.
		Document r = post(newIds(s, P + "zed", LABEL, "Zed", TYPE, P + "Person"),
				request("executeChange", s, "as0='%C0' ap0='%C1' ao0='%C2' as1='%C0' ap1='%C3' ao1='%C4'"),
				request("executeChange", s, "ds0='%C0' dp0='%C3' do0='%C4'"), request("findByLabel", s, "string='Ze'"));
		Assert.assertEquals("Zed", all(r, "//findByLabelMatches/resource/@matched"));
	}

	@Test
	public void findByLabelFindsAnApplicationResourceByItsLocalNameWhileItHasAType() throws Exception {
		String a = xpath(post("<request action='startAppSession' baseURI='" + PEOPLE
				+ "' appURI='http://test.obtefen.org/jobs-app'/>"), "//appSessionStarted/@clientSessionId");
		// widget has no label and is given two types, then loses City. Still typed as Person, it
		// is found by its local name.
		Document r = post(newIds(a, "http://test.obtefen.org/jobs-app#widget", TYPE, P + "Person", P + "City"),
				request("executeChange", a, "as0='%C0' ap0='%C1' ao0='%C2' as1='%C0' ap1='%C1' ao1='%C3'"),
				request("executeChange", a, "ds0='%C0' dp0='%C1' do0='%C3'"), request("findByLabel", a, "string='widg'"));
		Assert.assertEquals("widget", all(r, "//findByLabelMatches/resource/@matched"));
	}

	@Test
	public void sparqlSelectPagesBindsAndCallsTheFunctions() throws Exception {
		// This session is started for the user reader, which getUserName returns below.
		String s = xpath(post("<request action='startSession' baseURI='" + PEOPLE + "' user='reader'/>"),
				"//@clientSessionId");
		// bindtype binds ?type to Person, and max 2 gives the first two people ordered by URI. The
		// next page then holds only bob.
		Document r = post(newIds(s, P + "Person"),
				request("sparqlSelect", s, "query='SELECT ?p WHERE { ?p a ?type } ORDER BY ?p' bindtype='%C0' max='2'"));
		Assert.assertEquals(2, nodes(r, "//binding").getLength());
		Document page = post(request("sparqlSelect", s, "openCursorId='" + xpath(r, "//@openCursorId") + "' max='2'"));
		Assert.assertEquals(nodeId(page, P + "bob"), all(page, "//binding/@p"));
		// A GET request in which getParameter reads the who query parameter, Zoe. Both results
		// come back as literals whose ids the bindings reference.
		Document f = get("action=sparqlSelect&who=Zoe&clientSessionId=" + s + "&query=" + URLEncoder.encode(
				"PREFIX f: <http://server.obtefen.org/functions#> SELECT ?u ?x WHERE "
						+ "{ LET (?u := f:getUserName()) LET (?x := f:getParameter(\"who\")) }", "UTF-8"));
		Assert.assertEquals("reader", xpath(f, "//literal[@id=//binding/@u]/@label"));
		Assert.assertEquals("Zoe", xpath(f, "//literal[@id=//binding/@x]/@label"));
	}

	@Test
	public void countTotalAndGroupByAreUpdatedAfterAChange() throws Exception {
		String s = startSession(PEOPLE);
		// The first count covers the Person type triples, with a total of 3. The second groups
		// alice's triples by predicate, and knows counts 2.
		Document r = post(newIds(s, P + "Person", TYPE, P + "alice", P + "knows", P + "alberta"),
				request("count", s, "predicate='%C1' object='%C0'"), request("count", s, "subject='%C2' predicate='GROUP-BY'"));
		// XPath for the knows group's count, reused on the reply to the change below.
		String knows = "//allCounts/count[@groupBy='" + nodeId(r, P + "knows") + "']/@count";
		Assert.assertEquals("3", xpath(r, "//allCounts/@total"));
		Assert.assertEquals("2", xpath(r, knows));
		// The change adds alberta as a Person and alice knows alberta. Its reply alone carries the
		// updated counts, 4 and 3, without the counts being requested again.
		Document changed = post(request("executeChange", s, "as0='%C4' ap0='%C1' ao0='%C0' as1='%C2' ap1='%C3' ao1='%C4'"));
		Assert.assertEquals("4", xpath(changed, "//allCounts/@total"));
		Assert.assertEquals("3", xpath(changed, knows));
	}
}
