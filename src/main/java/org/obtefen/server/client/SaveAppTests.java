/*
 * Tests the saveAppSession action against a scratch workspace project. The project is recreated
 * before each test and deleted after it, and the TBC file registry stays disabled for the whole
 * class. The cases show that a first save succeeds and that a closed project fails with
 * badProject. Reusing the app URI fails with baseURIExists unless force is true. Keeping the name
 * with a new URI fails with fileExists, and changing both succeeds.
 */
package org.obtefen.server.client;

import java.io.IOException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.eclipsex.WorkspaceUtil;
import org.topbraid.test.TestDataUtils;
import org.obtefen.server.client.uilabel.AbsMultiLingualLabelTests;
import org.obtefen.server.url.PostTest;

public class SaveAppTests extends AbstractGraphTest {

	private static final String PROJECT_NAME = "tmp-project-for-testing";

	/**
	 * @throws java.lang.Exception
	 */
	@BeforeClass
	public static void loadOntAndDisableTBCFileRegistry() throws Exception {
		TestDataUtils.needsTestOntology(AbsMultiLingualLabelTests.BASE_URI
				+ ".rdf");
		// Disabled once for the class and turned back on in reenableTBCFileRegistry.
		TB.getPersonality().disableTBCFileRegistry(true);
	}

	@AfterClass
	public static void reenableTBCFileRegistry() {
		TB.getPersonality().disableTBCFileRegistry(false);
	}

	public SaveAppTests() {
		super(AbsMultiLingualLabelTests.BASE_URI);
	}

	@Override
	protected boolean useStartAppSession() {
		return true;
	}

	@Before
	public void createProject() throws CoreException {
		// The project is refreshed before exists is checked, so leftovers on disk are seen and
		// removed by the forced delete. A newly created project starts closed, hence the open
		// call.
		IProject p = WorkspaceUtil.getProject(PROJECT_NAME);
		p.refreshLocal(IResource.DEPTH_ONE, null);
		if (p.exists())
			p.delete(true, null);
		p.create(null);
		p.open(null);
	}

	@After
	public void deleteProject() throws IOException {
		// Project removal goes through PostTest, not the Eclipse API used in createProject.
		new PostTest().deleteProject(PROJECT_NAME);
	}

	@Test
	public void saveInNewProject() throws Exception {
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		post();
	}
	
	@Test
	public void saveInClosedProject() throws Exception {
		// The project is closed before the session opens, which is what produces the badProject
		// cause.
		WorkspaceUtil.getProject(PROJECT_NAME).close(null);
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='false'][@cause='badProject']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		post();
	}
	
	@Test
	public void saveTwiceProject() throws Exception {
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		// The same name and URI saved again without force must fail with baseURIExists.
		addAppAction(new XPathChecker(
						"applicationSaved[@success='false'][@cause='baseURIExists']"),
					"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		post();
	}
	
	@Test
	public void saveTwiceForce() throws Exception {
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		// force="true" turns the same repeated save into a success.
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
					"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "true");
		post();
	}
	
	@Test
	public void saveTwiceNewName() throws Exception {
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		// Only the name changes, and the reused URI still gives baseURIExists.
		addAppAction(new XPathChecker(
						"applicationSaved[@success='false'][@cause='baseURIExists']"),
					"saveAppSession",
				"newAppName", "TestApp304",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		post();
	}

	@Test
	public void saveTwiceNewURI() throws Exception {
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		// Only the URI changes, and keeping the name gives fileExists instead.
		addAppAction(new XPathChecker(
						"applicationSaved[@success='false'][@cause='fileExists']"),
					"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:304",
				"projectName", PROJECT_NAME,
				"force", "false");
		post();
	}
	@Test
	public void saveTwiceNewNameURI() throws Exception {
		open();
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
				"saveAppSession",
				"newAppName", "TestApp303",
				"newAppURI", "test:303",
				"projectName", PROJECT_NAME,
				"force", "false");
		// Both name and URI differ from the first save, so both saves succeed.
		addAppAction(new XPathChecker(
						"applicationSaved[@success='true']"),
					"saveAppSession",
				"newAppName", "TestApp304",
				"newAppURI", "test:304",
				"projectName", PROJECT_NAME,
				"force", "false");
		post();
	}
}
