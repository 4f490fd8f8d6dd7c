/* Stand-in for Eclipse's org.eclipse.core.resources.IResourceDeltaVisitor (no Eclipse jar is used). */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IResourceDeltaVisitor {

	/** Returns false to skip the children of the delta. */
	boolean visit(IResourceDelta delta) throws CoreException;
}
