/*
 * Exercises session handling through request round trips: starting plain and application sessions,
 * and mapping client temporary ids to server node ids. It also covers namespace prefixes, closing
 * temporary sessions and dropping triples from the client cache. A post may hold several parts,
 * and the tests check that a failing part yields its own error element while the other parts are
 * still answered. Some checks read the workspace files the server writes for a session.
 */
package org.obtefen.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * Sessions, client ids, namespaces and the client-cache upkeep.
 */
public class SessionJobsTest extends AbstractServerTest {

	/**
	 * Application graph whose peopleBrowser resource and label the app session test reads.
	 */
	private static final String APP = "http://test.obtefen.org/sessionjobs-app";

	/** A newClientIds part with the given children. */
	private static String newIdsXML(String session, String children) {
		// Unlike newIds, this lets a test write the id elements itself, such as blank nodes,
		// literals or a uri without its URI.
		return "<newIds action=\"newClientIds\" clientSessionId=\"" + session + "\">" + children + "</newIds>";
	}

	@Test
	public void startSessionAnswersIdAndPrefixesAndPartsFailAlone() throws Exception {
		// Four parts. The first is a valid start. The second has no baseURI and the third an
		// unknown action, both recoverable 400s. The fourth is a noop naming a session that does
		// not exist, which gives a plain error.
		Document reply = post("<request action=\"startSession\" baseURI=\"" + PEOPLE + "\"/>",
				"<request action=\"startSession\"/>", "<request action=\"unknown\"/>", request("noop", "unknown", ""));
		Assert.assertFalse(xpath(reply, "/*/*[1]/sessionStarted/@clientSessionId").isEmpty());
		// PEOPLE's namespace is mapped to the empty prefix.
		Assert.assertEquals("", xpath(reply, "/*/*[1]/sessionStarted/mapPrefixes/map[@ns='" + PEOPLE + "#']/@prefix"));
		Assert.assertEquals("400", xpath(reply, "/*/*[2][@type='recoverableError']/@code"));
		Assert.assertEquals("400", xpath(reply, "/*/*[3][@type='recoverableError']/@code"));
		Assert.assertTrue(xpath(reply, "/*/*[4][@type='error']/@message").startsWith("no valid session found"));
	}

	@Test
	public void startAppSessionCopiesTheAppUnderItsMagicURI() throws Exception {
		// The reply holds both the base session on PEOPLE and the application session. The
		// application session's base URI is the MagicURI built from the app, the user and PEOPLE.
		Document reply = post("<request action=\"startAppSession\" baseURI=\"" + PEOPLE + "\" appURI=\"" + APP
				+ "\" user=\"sessionjobs\"/>");
		Assert.assertEquals(PEOPLE, xpath(reply, "//baseSessionStarted[@topbraidServerType='TBL']/@baseURI"));
		Assert.assertEquals("test.obtefen.org", xpath(reply, "//baseSessionStarted/@initialProject"));
		String magic = xpath(reply, "//appSessionStarted[@maxCacheSize='-1']/@baseURI");
		Assert.assertEquals(new MagicURI(APP, "sessionjobs", PEOPLE).toString(), magic);
		String app = xpath(reply, "//appSessionStarted/@clientSessionId");
		// peopleBrowser's two triples and its label come from the copied application.
		reply = post(newIdsXML(app, "<uri id=\"%C0\" uri=\"" + APP + "#peopleBrowser\"/>"),
				request("findSPO", app, "subject0=\"%C0\""));
		Assert.assertEquals("2", xpath(reply, "count(/*/*[2]/updateRDF/add/triple)"));
		Assert.assertEquals("People browser", xpath(reply, "//resource[@uri='" + APP + "#peopleBrowser']/@label"));
		boolean copied = false;
		// Passes if any file in user-sessions starts with the magic URI in its baseURI header and
		// contains peopleBrowser.
		for (File f : new File(workspace, "server.obtefen.org/dynamic/user-sessions").listFiles()) {
			String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
			copied |= text.startsWith("# baseURI: " + magic) && text.contains("peopleBrowser");
		}
		Assert.assertTrue(copied);
	}

	@Test
	public void newClientIdsMapsTemporaryIdsToServerIds() throws Exception {
		String s = startSession(PEOPLE);
		// Four ids of different kinds: a URI, a blank node, an integer literal and a Spanish
		// literal. updateNodeIds maps each %C id to the server's id, and a later part of the same
		// post may still use the %C ids.
		Document reply = post(newIdsXML(s, "<uri id=\"%C0\" uri=\"" + PEOPLE + "#alice\"/><blank id=\"%C1\"/>"
				+ "<typedLiteral id=\"%C2\" lexicalForm=\"30\" datatype=\"http://www.w3.org/2001/XMLSchema#integer\"/>"
				+ "<langLiteral id=\"%C3\" lexicalForm=\"Alicia\" language=\"es\"/>"),
				request("findSPO", s, "subject0=\"%C0\" predicate0=\"%C2\""));
		String alice = xpath(reply, "//updateNodeIds/node[@oldId='%C0']/@newId");
		Assert.assertEquals(nodeId(reply, PEOPLE + "#alice"), alice);
		Assert.assertEquals("4", xpath(reply, "count(//updateNodeIds/node)"));
		Assert.assertEquals(xpath(reply, "//updateNodeIds/node[@oldId='%C3']/@newId"),
				xpath(reply, "//literal[@language='es']/@id"));
		// The findSPO part used %C0, and its completed match names alice by the server id.
		Assert.assertEquals(alice, xpath(reply, "/*/*[2]//completed/match/@s"));
		// A uri element without its uri attribute is refused with a recoverable 400.
		reply = post(newIdsXML(s, "<uri id=\"%C4\"/>"));
		Assert.assertEquals("400", xpath(reply, "/*/*[1][@type='recoverableError']/@code"));
	}

	@Test
	public void newClientIdsFindsAnIdHoldingATab() throws Exception {
		String s = startSession(PEOPLE);
		// &#9; puts a real tab into the id. findSPO must find the node under that same id and
		// answer results rather than an error.
		Document reply = post(newIdsXML(s, "<uri id=\"%C&#9;0\" uri=\"" + PEOPLE + "#alice\"/>"),
				request("findSPO", s, "subject0=\"%C&#9;0\""));
		Assert.assertEquals("results", xpath(reply, "name(/*/*[2])"));
	}

	@Test
	public void setNSMapReplacesThePrefixesAndNsMapListsThem() throws Exception {
		String s = startSession("http://test.obtefen.org/sessionjobs-prefixes");
		// setNSMap replaces the session's prefixes with ex. nsMap then lists ex next to rdfs, with
		// no entry for the session's own namespace. A getServerType part without a session is
		// answered in the same post.
		Document reply = post(request("setNSMap", s, "NSPrefix0=\"ex\" NSURL0=\"http://example.org/\""),
				request("nsMap", s, ""), "<request action=\"getServerType\"/>");
		Assert.assertEquals("ex", xpath(reply, "//NSPrefixEntry[@NSURL='http://example.org/']/@NSPrefix"));
		Assert.assertEquals("rdfs", xpath(reply, "//NSPrefixEntry[@NSURL='http://www.w3.org/2000/01/rdf-schema#']/@NSPrefix"));
		Assert.assertEquals("0", xpath(reply, "count(//NSPrefixEntry[@NSURL='http://test.obtefen.org/sessionjobs-prefixes#'])"));
		Assert.assertEquals("TBL", xpath(reply, "/*/*[3]/serverType/@type"));
	}

	@Test
	public void closeTempSessionEndsOnlyTemporarySessions() throws Exception {
		String lead = startSession(PEOPLE);
		// A session on a TempSMSession base URI with a leadSession is the temporary kind; the lead
		// is an ordinary session.
		Document reply = post("<request action=\"startSession\" baseURI=\"http://TempSMSession-sessionjobs\" leadSession=\""
				+ lead + "\"/>");
		String temp = xpath(reply, "//sessionStarted/@clientSessionId");
		// Closing the lead is refused and leaves it running, while closing the temporary session
		// ends it. Afterwards the temporary session's noop errors and the lead's still answers
		// results.
		reply = post(request("closeTempSession", lead, ""), request("closeTempSession", temp, ""));
		Assert.assertEquals("Not a temporary session", xpath(reply, "/*/*[1]/endSession[@sessionEnded='false']/@error"));
		Assert.assertEquals("true", xpath(reply, "/*/*[2]/endSession/@sessionEnded"));
		reply = post(request("noop", temp, ""), request("noop", lead, ""));
		Assert.assertEquals("error", xpath(reply, "/*/*[1]/@type"));
		Assert.assertEquals("results", xpath(reply, "name(/*/*[2])"));
	}

	@Test
	public void uncacheAndPurgeMakeTheServerSendTriplesAgain() throws Exception {
		String s = startSession(PEOPLE);
		// alice's findSPO sends five triples, and bob's part sends his triples too.
		Document reply = post(newIdsXML(s, "<uri id=\"%C0\" uri=\"" + PEOPLE + "#alice\"/><uri id=\"%C1\" uri=\"" + PEOPLE + "#bob\"/>"),
				request("findSPO", s, "subject0=\"%C0\""), request("findSPO", s, "subject0=\"%C1\""));
		String alice = nodeId(reply, PEOPLE + "#alice");
		String bob = nodeId(reply, PEOPLE + "#bob");
		Assert.assertEquals("5", xpath(reply, "count(/*/*[2]/updateRDF/add/triple)"));
		// After the uncache part for bob, alice's query is answered with her five triples again
		// while bob's gets none.
		reply = post(request("uncache", s, "before=\"8\" after=\"3\" subject0=\"" + bob + "\""), request("findSPO", s, "subject0=\"" + alice + "\""),
				request("findSPO", s, "subject0=\"" + bob + "\""));
		Assert.assertEquals("5", xpath(reply, "count(/*/*[2]/updateRDF/add/triple)"));
		Assert.assertEquals("0", xpath(reply, "count(/*/*[3]/updateRDF/add/triple)"));
		// purge of bob reports complete, and the next findSPO on bob sends his three triples
		// again.
		reply = post(request("purge", s, "subject0=\"" + bob + "\""), request("findSPO", s, "subject0=\"" + bob + "\""));
		Assert.assertEquals("true", xpath(reply, "/*/*[1]/purge/@complete"));
		Assert.assertEquals("3", xpath(reply, "count(/*/*[2]/updateRDF/add/triple)"));
	}
}
