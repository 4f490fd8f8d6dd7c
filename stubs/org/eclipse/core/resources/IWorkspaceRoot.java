/* Stand-in for Eclipse's org.eclipse.core.resources.IWorkspaceRoot (no Eclipse jar is used). */
package org.eclipse.core.resources;

public interface IWorkspaceRoot extends IContainer {

	/** The handle of the project, whether it exists or not. */
	IProject getProject(String name);

	/** All projects, closed ones too. */
	IProject[] getProjects();
}
