/* Stand-in for Eclipse's org.eclipse.core.resources.IContainer (no Eclipse jar is used). */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;

public interface IContainer extends IResource {

	/** Files and folders (under the root: projects), sorted by name. */
	IResource[] members() throws CoreException;

	IFolder getFolder(IPath path);
}
