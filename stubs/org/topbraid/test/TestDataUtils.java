/* Stand-in for the maker's org.topbraid.test.TestDataUtils (library not available; test only): installs
 * named test files into the workspace and registers them with the file registry. A file URL
 * http://host/path is taken from <test-data folder>/host/path (the folder is named by the system
 * property obtefen.testdata, default src/test/resources/testdata) into project "host" at "path"; a URL
 * ending in '/' installs a whole folder, a URL without the file's extension the files path.*. The
 * original's test data is not in the repository: installing data that is absent fails. */
package org.topbraid.test;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.topbraid.core.TB;
import org.topbraid.eclipsex.WorkspaceUtil;

public class TestDataUtils {

	public static void needsTestOntology(String fileURL) throws IOException, CoreException {
		install(fileURL.replaceFirst("^[a-zA-Z]+://", ""));
	}

	/** Installs a folder of the maker's library project "TopBraid", such as "Examples". */
	public static void requiresDataFromLibrary(String library) throws IOException, CoreException {
		install("TopBraid/" + library + "/");
	}

	/** @param path project name, '/', path in the project */
	private static void install(String path) throws IOException, CoreException {
		File folder = new File(System.getProperty("obtefen.testdata", "src/test/resources/testdata"));
		File source = new File(folder, path);
		List<File> sources = new ArrayList<File>();
		if (source.exists()) {
			sources.add(source);
		} else {
			File[] siblings = source.getParentFile().listFiles();
			for (int i = 0; siblings != null && i < siblings.length; i++) {
				if (siblings[i].getName().startsWith(source.getName() + ".")) {
					sources.add(siblings[i]);
				}
			}
		}
		if (sources.isEmpty()) {
			throw new FileNotFoundException("Test data not available: " + source);
		}
		int slash = path.indexOf('/');
		IProject project = WorkspaceUtil.getProject(path.substring(0, slash));
		if (!project.exists()) {
			project.create(null);
		}
		if (!project.isOpen()) {
			project.open(null);
		}
		String target = path.substring(slash + 1);
		String targetFolder = target.contains("/") ? target.substring(0, target.lastIndexOf('/') + 1) : "";
		for (File s : sources) {
			copy(project, s, s == source ? target : targetFolder + s.getName());
		}
	}

	private static void copy(IProject project, File source, String target) throws IOException {
		if (source.isDirectory()) {
			for (File child : source.listFiles()) {
				copy(project, child, (target.endsWith("/") || target.isEmpty() ? target : target + "/") + child.getName());
			}
			return;
		}
		File dest = WorkspaceUtil.getJavaFile(project.getFile(target));
		dest.getParentFile().mkdirs();
		Files.copy(source.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
		TB.getFileRegistry().refresh(project.getFile(target));
	}
}
