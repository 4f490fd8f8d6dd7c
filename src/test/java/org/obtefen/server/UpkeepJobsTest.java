/*
 * Uses the request helpers of AbstractServerTest to check two ways the server ends sessions. One
 * test writes zero into four Cleaner settings of the configuration model, re-reads the parameters
 * and expects a later noop on an open session to fail with the timeout message. A finally block
 * then takes those settings out and restores the static memory percentage. The other test starts
 * app sessions for two users, cleans one user's data and then all data, and checks each session's
 * noop reply and the user-sessions folder.
 */
package org.obtefen.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.File;

import org.junit.Assert;
import org.junit.Test;
import org.topbraid.core.io.IO;
import org.w3c.dom.Document;

/**
 * The server's own upkeep: the Cleaner ends idle sessions; the admin calls on TBL clean user data.
 */
public class UpkeepJobsTest extends AbstractServerTest {

	private static final String APP = "http://test.obtefen.org/upkeep-app";

	/** @return the message of the error the session's noop gets, or "" */
	private static String noop(String session) throws Exception {
		return xpath(post(request("noop", session, "")), "/*/error/@message");
	}

	@Test
	public void cleanerEndsIdleSessions() throws Exception {
		String session = startSession(PEOPLE);
		double percent = Cleaner.PERCENT_MEMORY_TRIGGERS_CLEAN;
		// the configuration that makes the Cleaner end every session idle for some time at each request
		Model settings = ModelFactory.createDefaultModel();
		for (String setting : new String[] { "MAX_REQUESTS_UNTIL_CLEANED", "PERCENT_MEMORY_TRIGGERS_CLEAN",
				"SESSION_TIMEOUT_FOR_MEMORY", "SESSION_TIMEOUT_FOR_MEMORY_CRITICAL" }) {
			settings.addLiteral(ConfigurationParameters.configuration, ConfigurationParameters.property(setting), 0);
		}
		Model config = ModelFactory.createModelForGraph(IO.load(ConfigurationParameters.config())).add(settings);
		ConfigurationParameters.initialize();
		try {
			// Waits so that the session has been idle for longer than the zero timeouts when the
			// noop arrives.
			Thread.sleep(10);
			Assert.assertEquals("your session timed out.", noop(session));
		} finally {
			config.remove(settings);
			// The field was saved before initialize() and is put back here, so later tests run
			// with its earlier value.
			Cleaner.PERCENT_MEMORY_TRIGGERS_CLEAN = percent;
		}
	}

	private static String startAppSession(String user) throws Exception {
		Document reply = post("<request action=\"startAppSession\" user=\"" + user + "\" baseURI=\"" + PEOPLE
				+ "\" appURI=\"" + APP + "\"/>");
		return xpath(reply, "//appSessionStarted/@clientSessionId");
	}

	@Test
	public void cleanUserData() throws Exception {
		String ann = startAppSession("ann");
		String ben = startAppSession("ben");
		File userSessions = new File(workspace, "server.obtefen.org/dynamic/user-sessions");
		// The sessions of ann and ben give two entries here; cleaning ann's data must leave one,
		// and cleaning all data must remove the folder itself.
		Assert.assertEquals(2, userSessions.list().length);
		TBL.cleanUserData("ann");
		Assert.assertEquals("your session was reset by TopBraid Live Administrator", noop(ann));
		Assert.assertEquals("", noop(ben));
		Assert.assertEquals(1, userSessions.list().length);
		TBL.cleanUserData();
		Assert.assertEquals("all sessions were reset by TopBraid Live Administrator", noop(ben));
		Assert.assertFalse(userSessions.exists());
	}
}
