/*
 * Stand-in for the maker's org.topbraid.eclipsex.WorkspaceUtil (library not available): helpers over
 * the host's workspace (org.eclipse.core.resources stand-in, plain folders).
 */
package org.topbraid.eclipsex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.topbraid.eclipsex.log.Log;
import org.topbraid.javax.util.GetInputStream;

public class WorkspaceUtil {

	/** The project's handle, whether it exists or not. */
	public static IProject getProject(String name) {
		return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
	}

	public static IFile getFile(String projectName, String path) {
		return getProject(projectName).getFile(path);
	}

	/** The resource's file on disk, also before it exists. */
	public static File getJavaFile(IResource resource) {
		return resource.getLocation().toFile();
	}

	/** The project's folder is on disk (this workspace reads the disk, so that is exists()). */
	public static boolean reallyExists(IProject project) {
		return project.exists();
	}

	/** The folder of that name beside the file (not created). */
	public static IFolder getSisterFolder(IFile file, String folderName) {
		return file.getParent().getFolder(new Path(folderName));
	}

	/** Creates the folder and its missing parent folders. */
	public static void mkdirs(IFolder folder, IProgressMonitor monitor) throws CoreException {
		if (folder.exists()) {
			return;
		}
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder) {
			mkdirs((IFolder) parent, monitor);
		}
		folder.create(true, true, monitor);
	}

	/**
	 * Extracts a zipped project into the workspace, opens and refreshes it. The project's name is the
	 * {@code <name>} of the zip's root entry ".project", or else the zip's one top-level folder.
	 *
	 * @param overwrite whether files already on disk are replaced
	 * @param unused not used
	 */
	public static void unzipProject(GetInputStream zip, boolean overwrite, boolean unused) throws IOException, CoreException {
		InputStream in = zip.open();
		if (in == null) {
			Log.logError("org.topbraid.eclipsex", "The project zip is not on the classpath", null);
			return;
		}
		Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();
		try (ZipInputStream z = new ZipInputStream(in)) {
			for (ZipEntry e; (e = z.getNextEntry()) != null;) {
				if (!e.isDirectory()) {
					entries.put(e.getName(), z.readAllBytes());
				}
			}
		}
		String name = null;
		String prefix = "";
		if (entries.containsKey(".project")) {
			Matcher m = Pattern.compile("<name>\\s*([^<]*?)\\s*</name>").matcher(new String(entries.get(".project"), StandardCharsets.UTF_8));
			if (m.find()) {
				name = m.group(1);
			}
		} else if (!entries.isEmpty()) {
			name = entries.keySet().iterator().next().split("/")[0];
			prefix = name + "/";
		}
		for (String entry : entries.keySet()) {
			if (name == null || !entry.startsWith(prefix)) {
				throw new IOException("The zip is not one project: no .project and no single top-level folder");
			}
		}
		IProject project = getProject(name);
		File dir = getJavaFile(project);
		for (Map.Entry<String, byte[]> e : entries.entrySet()) {
			File f = new File(dir, e.getKey().substring(prefix.length()));
			if (overwrite || !f.exists()) {
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), e.getValue());
			}
		}
		project.open(null);
		project.refreshLocal(IResource.DEPTH_INFINITE, null);
	}
}
