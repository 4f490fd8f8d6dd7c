/* Stand-in for Eclipse's org.eclipse.core.resources.IResourceVisitor (no Eclipse jar is used). */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;

public interface IResourceVisitor {

	/** Returns false to skip the members of the resource. */
	boolean visit(IResource resource) throws CoreException;
}
