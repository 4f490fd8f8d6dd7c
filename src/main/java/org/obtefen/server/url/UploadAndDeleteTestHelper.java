/*
 * Uploads a zipped project to the server, asserts that its ontology can then be found, and deletes
 * the project. Each instance is set up with a zip name, an ontology URI and a project name.
 */
package org.obtefen.server.url;

import java.io.IOException;
import java.net.URI;

import junit.framework.Assert;

import org.junit.BeforeClass;
import org.junit.Test;
import org.topbraid.core.TB;
import org.topbraid.eclipsex.WorkspaceUtil;
import org.topbraid.test.TestDataUtils;

public class UploadAndDeleteTestHelper extends PostTest {

	protected final String zipName;
	protected final String ontToCheck;
	protected final String project;
	
	
	public UploadAndDeleteTestHelper(String zipName, String ontToCheck, String project, int status) {
		super(status);
		this.zipName = zipName;
		this.ontToCheck = ontToCheck;
		this.project = project;
	}

	
	/**
	 * Makes the test ontology that holds the zip files available before any test in the class
	 * runs.
	 */
	@BeforeClass
	public static void requires() throws Exception {
		TestDataUtils.needsTestOntology("http://zipped.topbraid.org/");
	}
	
	
	@Test
	public void testUpload() throws IOException {
		// The zip is read from the "zipped.topbraid.org" project. The "delete" field is "true"
		// when the target project already exists in the workspace.
		postUpload("/tbl/unzipProject", "project", WorkspaceUtil.getJavaFile(WorkspaceUtil.getFile("zipped.topbraid.org", zipName)), "delete", Boolean.toString(WorkspaceUtil.getProject(project).exists()));
		Assert.assertNotNull("Could not load: " + ontToCheck, TB.getFileRegistry().getPreferredFile(URI.create(ontToCheck)));
	}

	@Test
	public void testDelete() throws Exception {
		deleteProject(project);
	}
	
	
	@Override
	public boolean equals(Object o) {
		// Only UploadAndDeleteTests instances can be equal; they are compared by zip name and
		// ontology URI.
		if (!(o instanceof UploadAndDeleteTests)) {
			return false;
		}
		UploadAndDeleteTests other = (UploadAndDeleteTests) o;
		return zipName.equals(other.zipName) && ontToCheck.equals(other.ontToCheck);
	}
	
	@Override
	public int hashCode() {
		// Hashes the zip name alone, so instances that are equal always share a hash.
		return zipName.hashCode();
	}


}
