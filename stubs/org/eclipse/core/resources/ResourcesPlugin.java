/* Stand-in for Eclipse's org.eclipse.core.resources.ResourcesPlugin (no Eclipse jar is used): gives the workspace on plain folders; its root is the folder in system property osgi.instance.area (default "workspace" in the working directory), read at the first call. */
package org.eclipse.core.resources;

public final class ResourcesPlugin {

	public static IWorkspace getWorkspace() {
		return Workspace.get();
	}
}
