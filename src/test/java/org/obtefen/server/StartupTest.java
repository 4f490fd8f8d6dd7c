/*
 * Checks the workspace set up at startup: the server project is unpacked with its version file and
 * dynamic folder, and its server graph carries versionInfo. A second TBLProject leaves an edited
 * configuration in place. makeGraphFile without force refuses to overwrite an existing file.
 */
package org.obtefen.server;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.Assert;
import org.junit.Test;

import com.hp.hpl.jena.rdf.model.ModelFactory;

public class StartupTest extends AbstractServerTest {

	@Test
	public void serverProjectIsUnpackedOnceWithItsVersion() throws Exception {
		File project = new File(workspace, "server.obtefen.org");
		Assert.assertTrue(new File(project, "version").isFile());
		Assert.assertTrue(new File(project, "dynamic").isDirectory());
		TBL.getServerGraph();
		String server = new String(Files.readAllBytes(new File(project, "dynamic/server.ttl").toPath()), StandardCharsets.UTF_8);
		Assert.assertTrue(server, server.contains("versionInfo"));
		File config = new File(project, "dynamic/configuration.ttl");
		// Appends a marker line and then builds a new TBLProject. The line is still at the end,
		// which shows the project was not unpacked again.
		Files.write(config.toPath(), "# kept\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
		new TBLProject();
		Assert.assertTrue(new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8).endsWith("# kept\n"));
	}

	@Test(expected = FileExistsException.class)
	public void graphFileIsNotOverwrittenWithoutForce() throws Exception {
		// Both calls use the same name, made, with different URIs. The second call, with force
		// false, must throw FileExistsException.
		ITBLProject tbl = TBL.getTheProject();
		tbl.makeGraphFile(ResourcesPlugin.getWorkspace().getRoot().getProject("test.obtefen.org"),
				"http://test.obtefen.org/made", ModelFactory.createDefaultModel(), "made", false);
		tbl.makeGraphFile(ResourcesPlugin.getWorkspace().getRoot().getProject("test.obtefen.org"),
				"http://test.obtefen.org/made2", ModelFactory.createDefaultModel(), "made", false);
	}
}
