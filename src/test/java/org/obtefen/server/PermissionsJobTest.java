package org.obtefen.server;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;

import java.io.StringReader;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obtefen.server.users.ComputePermissions;
import org.w3c.dom.Document;

/**
 * Per-user permissions with security on (the web application's web.xml declares a role).
 */
public class PermissionsJobTest extends AbstractServerTest {

	/** Shadows the superclass's, since the web application must be set before the server starts. */
	@BeforeClass
	public static void startServer() throws Exception {
		// Both properties must be set before startServer, which starts the server with them.
		System.setProperty("obtefen.webapp", "src/test/resources/webapp-permissions");
		System.setProperty("obtefen.realm", "src/test/resources/webapp-permissions/realm.properties");
		AbstractServerTest.startServer();
		// Each user sends one request now so that it is in the users graph before the grants name
		// reader.
		logIn("reader");
		logIn("stranger");
		// Each test sets its own login.
		login = null;
		// the editable permissions graph, as an admin installs it: reader may read PEOPLE
		Model grants = ModelFactory.createDefaultModel().read(new StringReader("<" + PEOPLE
				+ "> <http://server.obtefen.org/2009/users#grantReadPermissionTo>"
				+ " <http://server.topbraid.org/dynamic/users?user=reader> ."), null, "N-TRIPLE");
		ComputePermissions.install(grants);
	}

	/** A request of a logged-in user, which puts the user into the users graph. */
	private static void logIn(String user) throws Exception {
		login = user + ":" + user;
		post("<request action=\"getServerType\"/>");
	}

	@Test
	public void readButNotWrite() throws Exception {
		login = "reader:reader";
		Document reply = post("<request action=\"startSession\" baseURI=\"" + PEOPLE + "\"/>");
		String session = xpath(reply, "//sessionStarted/@clientSessionId");
		reply = post("<request action=\"executeChange\" clientSessionId=\"" + session + "\" ds0=\"*\" dp0=\"*\" do0=\"*\"/>");
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/error/@type"));
		login = "stranger:stranger";
		// A logged-in stranger may not start a session for another user.
		reply = post("<request action=\"startSession\" user=\"reader\" baseURI=\"" + PEOPLE + "\"/>");
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/error/@type"));
		// Without a login the server answers 401, and post reports that as an AssertionError with
		// the status. The AssertionError from Assert.fail lacks "401", so it also fails the test.
		login = null;
		try {
			post("<request action=\"startSession\" user=\"reader\" baseURI=\"" + PEOPLE + "\"/>");
			Assert.fail("a request without a login was answered");
		} catch (AssertionError e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains("401"));
		}
	}

	@Test
	public void registerActionNeedsTheManagementRights() throws Exception {
		login = "reader:reader";
		// reader has no management rights, so registering an action is refused.
		Document reply = post("<request action=\"registerAction\" register=\"readerServerType\""
				+ " class=\"org.obtefen.server.handlers.impl.GetServerTypeHandler\"/>");
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/error/@type"));
	}
}
