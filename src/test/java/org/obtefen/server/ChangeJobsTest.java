/*
 * Drives the server's data-changing actions end to end and checks both the XML replies and the
 * files left in the workspace. Each test starts sessions, posts several request parts in one call
 * and reads the answer to the nth part at /responses/results[n]. Temporary ids %C0, %C1 and so on
 * name the values passed to newIds, in order. A change stays in its own session until
 * commitChanges writes the graph file and pushes the triples to sessions listening on them.
 * rollBackChanges instead withdraws the change from the client.
 */
package org.obtefen.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.vocabulary.OWL;
import com.hp.hpl.jena.vocabulary.RDF;

/**
 * The jobs that change data: unique URIs, changes, commit, roll back, saving an application,
 * building a label index and registering an action.
 */
public class ChangeJobsTest extends AbstractServerTest {

	/**
	 * Graph that only the commit test below changes and saves; its Turtle file is read back from
	 * test.obtefen.org/jobs-commit.ttl in the workspace.
	 */
	private static final String COMMIT = "http://test.obtefen.org/jobs-commit";

	@Test
	public void createUniqueURIGivesANewURIEachTime() throws Exception {
		String s = startSession(PEOPLE);
		// The same label twice gives Unique_One and then Unique_One1, since the first call already
		// took the plain name. alice already exists in PEOPLE, so it becomes alice1, and an empty
		// label falls back to a name starting with an underscore.
		Document reply = post(request("createUniqueURI", s, "label=\"Unique One\""),
				request("createUniqueURI", s, "label=\"Unique One\""), request("createUniqueURI", s, "label=\"alice\""),
				request("createUniqueURI", s, "label=\"\""));
		Assert.assertEquals(PEOPLE + "#Unique_One", xpath(reply, "/responses/results[1]/uniqueURI/@uri"));
		Assert.assertEquals(PEOPLE + "#Unique_One1", xpath(reply, "/responses/results[2]/uniqueURI/@uri"));
		Assert.assertEquals(PEOPLE + "#alice1", xpath(reply, "/responses/results[3]/uniqueURI/@uri"));
		Assert.assertTrue(xpath(reply, "/responses/results[4]/uniqueURI/@uri").startsWith(PEOPLE + "#_"));
	}

	@Test
	public void createUniqueURITakesATypedInNameInTheSessionNamespace() throws Exception {
		// typedInURI is a bare name, not a full URI: its space turns into an underscore and the
		// name is placed in the session's namespace, giving PEOPLE#New_thing.
		Document reply = post(request("createUniqueURI", startSession(PEOPLE), "typedInURI=\"New thing\" label=\"New thing\""));
		Assert.assertEquals(PEOPLE + "#New_thing", xpath(reply, "//uniqueURI/@uri"));
	}

	@Test
	public void executeChangeIsSeenByItsClientOnly() throws Exception {
		String s = startSession(PEOPLE);
		String other = startSession(PEOPLE);
		// By position, %C0 is gina, %C1 the label property, %C2 "Gina", %C3 alice and %C4 knows.
		// The change adds gina's label and deletes every alice knows triple; the wildcard do0
		// matches two of them, hence "1 2". Afterwards the same session's findSPO on alice knows
		// receives no triples.
		Document reply = post(newIds(s, PEOPLE + "#gina", LABEL, "Gina", PEOPLE + "#alice", PEOPLE + "#knows"),
				request("executeChange", s, "as0=\"%C0\" ap0=\"%C1\" ao0=\"%C2\" ds0=\"%C3\" dp0=\"%C4\" do0=\"*\""),
				request("findByLabel", s, "string=\"Gin\""), request("findSPO", s, "subject0=\"%C3\" predicate0=\"%C4\""));
		Assert.assertEquals("1 2", xpath(reply, "concat(//changeExecuted/@added, ' ', //changeExecuted/@deleted)"));
		Assert.assertEquals(1, nodes(reply, "//findByLabelMatches/resource").getLength());
		Assert.assertEquals(0, nodes(reply, "/responses/results[4]/updateRDF/add/triple").getLength());
		// The second session gets its own ids and still sees alice's two knows triples and no
		// Gina, because executeChange alone does not reach other sessions.
		reply = post(newIds(other, PEOPLE + "#alice", PEOPLE + "#knows"), request("findByLabel", other, "string=\"Gin\""),
				request("findSPO", other, "subject0=\"%C0\" predicate0=\"%C1\""));
		Assert.assertEquals(0, nodes(reply, "//findByLabelMatches/resource").getLength());
		Assert.assertEquals(2, nodes(reply, "/responses/results[3]/updateRDF/add/triple").getLength());
	}

	@Test
	public void commitSavesTheFileAndPushesToListeners() throws Exception {
		String s = startSession(COMMIT);
		String listener = startSession(COMMIT);
		// The listener asks for dora's triples with listen set, so a later commit that touches
		// dora is pushed to it on its next request.
		post(newIds(listener, COMMIT + "#dora"), request("findSPO", listener, "subject0=\"%C0\" listen=\"true\""));
		// Adds hans with the label "Hans" and dora seeAlso hans, and deletes dora's existing
		// seeAlso triples. The three committed triples are the two adds and the one delete.
		Document reply = post(newIds(s, COMMIT + "#dora", LABEL, COMMIT + "#hans", "Hans", "http://www.w3.org/2000/01/rdf-schema#seeAlso"),
				request("executeChange", s, "as0=\"%C2\" ap0=\"%C1\" ao0=\"%C3\" as1=\"%C0\" ap1=\"%C4\" ao1=\"%C2\" ds0=\"%C0\" dp0=\"%C4\" do0=\"*\""),
				request("commitChanges", s, ""));
		Assert.assertEquals("3", xpath(reply, "//committedChanges/@triples"));
		// The saved Turtle must hold the new label and must no longer hold the removed seeAlso
		// object emil.
		String file = new String(Files.readAllBytes(new File(workspace, "test.obtefen.org/jobs-commit.ttl").toPath()), StandardCharsets.UTF_8);
		Assert.assertTrue(file, file.contains("\"Hans\"") && !file.contains(":emil ;"));
		// noop only collects what was pushed: one added and one deleted dora triple. findByLabel
		// now finds Hans for this other session because the change is committed.
		reply = post(request("noop", listener, ""), request("findByLabel", listener, "string=\"Han\""));
		Assert.assertEquals(1, nodes(reply, "//updateRDF/add/triple").getLength());
		Assert.assertEquals(1, nodes(reply, "//updateRDF/delete/triple").getLength());
		Assert.assertEquals(1, nodes(reply, "//findByLabelMatches/resource").getLength());
	}

	@Test
	public void rollBackDropsTheChangeAndTellsTheClient() throws Exception {
		String s = startSession(PEOPLE);
		// Adds alice's label "Alicia" and deletes her age triples, which makes one change of two
		// triples. rollBackChanges reports those counts and tells the client to delete the added
		// label, after which the label search finds nothing.
		Document reply = post(newIds(s, PEOPLE + "#alice", LABEL, "Alicia", PEOPLE + "#age"),
				request("executeChange", s, "as0=\"%C0\" ap0=\"%C1\" ao0=\"%C2\" ds0=\"%C0\" dp0=\"%C3\" do0=\"*\""),
				request("rollBackChanges", s, ""), request("findByLabel", s, "string=\"Alicia\""));
		Assert.assertEquals("1 2", xpath(reply, "concat(//rolledBackChanges/@changes, ' ', //rolledBackChanges/@triples)"));
		Assert.assertEquals(1, nodes(reply, "/responses/results[3]/updateRDF/delete/triple").getLength());
		Assert.assertEquals(0, nodes(reply, "//findByLabelMatches/resource").getLength());
	}

	@Test
	public void saveAppSessionWritesTheApplication() throws Exception {
		// The application session is the one that saveAppSession saves; its id is read from
		// appSessionStarted.
		Document reply = post("<request action=\"startAppSession\" baseURI=\"" + PEOPLE
				+ "\" appURI=\"http://test.obtefen.org/jobs-app\"/>");
		String app = xpath(reply, "//appSessionStarted/@clientSessionId");
		// Prefix of a raw request part that ends inside the newAppName attribute, so each use
		// appends the name and the remaining attributes.
		String save = "saveAppSession\" clientSessionId=\"" + app + "\" newAppName=\"";
		// Saving under JobsSaved works once. A second save with that name is refused as fileExists
		// even though its URI differs, and a project that does not exist gives badProject.
		reply = post("<request action=\"" + save + "JobsSaved\" newAppURI=\"http://test.obtefen.org/jobs-saved\""
				+ " projectName=\"test.obtefen.org\" requiredImport0=\"" + PEOPLE + "\"/>",
				"<request action=\"" + save + "JobsSaved\" newAppURI=\"http://test.obtefen.org/jobs-other\" projectName=\"test.obtefen.org\"/>",
				"<request action=\"" + save + "Other\" newAppURI=\"http://test.obtefen.org/jobs-other\" projectName=\"no-such-project\"/>");
		Assert.assertEquals("true", xpath(reply, "/responses/results[1]/applicationSaved/@success"));
		Assert.assertEquals("fileExists", xpath(reply, "/responses/results[2]/applicationSaved/@cause"));
		Assert.assertEquals("badProject", xpath(reply, "/responses/results[3]/applicationSaved/@cause"));
		Model saved = ModelFactory.createDefaultModel();
		// The saved application is written to user-applications under its new name and parsed as
		// Turtle. The checks cover its ontology, the worksWith link to PEOPLE from
		// requiredImport0, and its interest resources.
		try (InputStream in = new FileInputStream(new File(workspace, "test.obtefen.org/user-applications/JobsSaved.n3"))) {
			saved.read(in, null, "TURTLE");
		}
		Assert.assertTrue(saved.contains(saved.getResource("http://test.obtefen.org/jobs-saved"), RDF.type, OWL.Ontology));
		Assert.assertTrue(saved.contains(null, saved.getProperty("http://server.obtefen.org/2008/live#worksWith"),
				saved.getResource(PEOPLE)));
		// the application's interest and the other one with its local name stay two
		Assert.assertEquals(2, saved.listSubjectsWithProperty(RDF.type,
				saved.getResource("http://server.obtefen.org/2008/ensemble#UsersInterestMetaClass")).toList().size());
	}

	@Test
	public void createDictBuildsTheLabelIndex() throws Exception {
		String s = startSession(PEOPLE);
		// A successful build leaves a created marker inside the .TBIndices folder named after the
		// graph file, here jobs-dict.ttl.
		Document reply = post(request("createDict", s, "baseUri=\"http://test.obtefen.org/jobs-dict\""));
		Assert.assertEquals("true", xpath(reply, "//results/@dictionaryCreated"));
		Assert.assertTrue(new File(workspace, "test.obtefen.org/.TBIndices/jobs-dict.ttl/created").exists());
	}

	@Test
	public void createDictThatFailsLeavesNoCreatedMarker() throws Exception {
		File indices = new File(workspace, "test.obtefen.org/.TBIndices");
		indices.mkdirs();
		// a file where the build puts its temporary label index
		new File(indices, "jobs-unbuilt.ttl.label").createNewFile();
		// The build cannot complete, so the marker that flags a finished index must not appear;
		// the reply itself is not checked.
		post(request("createDict", startSession(PEOPLE), "baseUri=\"http://test.obtefen.org/jobs-unbuilt\""));
		Assert.assertFalse(new File(indices, "jobs-unbuilt.ttl/created").exists());
	}

	@Test
	public void startSessionIndexesClassesThatAreSubclassesOfEachOther() throws Exception {
		// The jobs-cycle graph has classes that are subclasses of each other, and starting a
		// session must still index them, so a label search typed with B finds Carl.
		String s = startSession("http://test.obtefen.org/jobs-cycle");
		Document reply = post(newIds(s, "http://test.obtefen.org/jobs-cycle#B"), request("findByLabel", s, "string=\"Ca\" type=\"%C0\""));
		Assert.assertEquals("Carl", xpath(reply, "//findByLabelMatches/resource/@matched"));
	}

	@Test
	public void registeredActionAnswers() throws Exception {
		// The second part already uses the action name that the first part registers, so
		// registration takes effect within the same post. The new action answers like
		// getServerType, with TBL.
		Document reply = post("<request action=\"registerAction\" register=\"jobsServerType\""
				+ " class=\"org.obtefen.server.handlers.impl.GetServerTypeHandler\"/>", "<request action=\"jobsServerType\"/>");
		Assert.assertEquals("registered as a handler", xpath(reply, "//register/@msg"));
		Assert.assertEquals("TBL", xpath(reply, "//serverType/@type"));
	}
}
