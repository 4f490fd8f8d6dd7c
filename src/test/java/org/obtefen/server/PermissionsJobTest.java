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
		System.setProperty("obtefen.webapp", "src/test/resources/webapp-permissions");
		AbstractServerTest.startServer();
		logIn("reader");
		logIn("stranger");
		// the editable permissions graph, as an admin installs it: reader may read PEOPLE
		Model grants = ModelFactory.createDefaultModel().read(new StringReader("<" + PEOPLE
				+ "> <http://server.obtefen.org/2009/users#grantReadPermissionTo>"
				+ " <http://server.topbraid.org/dynamic/users?user=reader> ."), null, "N-TRIPLE");
		ComputePermissions.install(grants);
	}

	/** A request of a logged-in user, which puts the user into the users graph (the host has no login). */
	private static void logIn(final String user) {
		DummyHttpServletRequest login = new DummyHttpServletRequest(null) {
			@Override
			public String getRemoteUser() {
				return user;
			}
		};
		TBL.receivedRequest(login);
		TBL.endReceivedRequest(login);
	}

	@Test
	public void readButNotWrite() throws Exception {
		Document reply = post("<request action=\"startSession\" user=\"reader\" baseURI=\"" + PEOPLE + "\"/>");
		String session = xpath(reply, "//sessionStarted/@clientSessionId");
		reply = post("<request action=\"executeChange\" clientSessionId=\"" + session + "\" ds0=\"*\" dp0=\"*\" do0=\"*\"/>");
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/error/@type"));
		reply = post("<request action=\"startSession\" user=\"stranger\" baseURI=\"" + PEOPLE + "\"/>");
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/error/@type"));
	}

	@Test
	public void registerActionNeedsTheManagementRights() throws Exception {
		Document reply = post("<request action=\"registerAction\" user=\"reader\" register=\"readerServerType\""
				+ " class=\"org.obtefen.server.handlers.impl.GetServerTypeHandler\"/>");
		Assert.assertEquals("permissionDenied", xpath(reply, "/*/error/@type"));
	}
}
