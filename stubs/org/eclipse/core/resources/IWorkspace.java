/* Stand-in for Eclipse's org.eclipse.core.resources.IWorkspace (no Eclipse jar is used). */
package org.eclipse.core.resources;

public interface IWorkspace {

	IWorkspaceRoot getRoot();

	void addResourceChangeListener(IResourceChangeListener listener, int eventMask);
}
