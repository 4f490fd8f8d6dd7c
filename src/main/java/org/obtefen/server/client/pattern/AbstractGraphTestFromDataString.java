/*
 * Base for tests built from a graph string: before each test it writes that graph as Turtle to a
 * per-instance file in a workspace project and refreshes the file registry, and after each test
 * deletes the file.
 */
package org.obtefen.server.client.pattern;

import com.hp.hpl.jena.graph.Graph;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.junit.After;
import org.junit.Before;
import org.topbraid.core.TB;
import org.topbraid.core.io.IO;
import org.topbraid.eclipsex.WorkspaceUtil;
import org.topbraid.jenax.model.JenaUtil;
import org.topbraid.jenax.test.GraphTestBase;
import org.obtefen.server.client.AbstractGraphTest;

public abstract class AbstractGraphTestFromDataString extends AbstractGraphTest {
	static int counter = 0; // ensure each instance gets unique namespace/data-file
	/**
	 * Field initializers run after super(...) returns, so base is already set here; its text after
	 * the first four characters must parse as an integer.
	 */
	final int myId = Integer.parseInt(base.substring(4));
	final String graphData;
	private IFile testDataFile;

	@Before
	public void createTestFile() throws CoreException, IOException {
		IProject project = WorkspaceUtil.getProject("AbsPatternTest");
		// The project is created and opened only when needed, so all instances share it.
		if( ! project.exists() ) project.create(null);
		if( ! project.isOpen() ) project.open(null);
		Graph graph = GraphTestBase.graphWith(graphData);
		// Naming the file by myId keeps each instance's data file separate.
		testDataFile = project.getFile("td"+myId+".n3");
		IO.write(testDataFile, JenaUtil.createDefaultModel(graph), "TTL", base);
		TB.getFileRegistry().refresh(testDataFile);
	}

	@After
	public void deleteTestFile() throws CoreException {
		// The force flag deletes the file even if the workspace is out of sync with disk.
		testDataFile.delete(true, null);
	}

	protected AbstractGraphTestFromDataString(String graphData) {
		super("eg:a" + (counter++));
		this.graphData = graphData;
	}

}
