/* Stand-in for Eclipse's org.eclipse.core.resources.IResourceChangeEvent (no Eclipse jar is used). */
package org.eclipse.core.resources;

public interface IResourceChangeEvent {
	int POST_CHANGE = 1;

	/** The delta of the workspace root. */
	IResourceDelta getDelta();
}
