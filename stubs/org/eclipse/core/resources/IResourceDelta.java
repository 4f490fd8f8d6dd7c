/* Stand-in for Eclipse's org.eclipse.core.resources.IResourceDelta (no Eclipse jar is used): a tree of changes from the workspace root down to the changed resources. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IResourceDelta {
	int ADDED = 0x1;
	int REMOVED = 0x2;
	int CHANGED = 0x4;

	int getKind();

	IResource getResource();

	/** Visits this delta and then its children, unless the visitor returns false. */
	void accept(IResourceDeltaVisitor visitor) throws CoreException;
}
