/* Stand-in for Eclipse's org.eclipse.core.resources.IFolder (no Eclipse jar is used). */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFolder extends IContainer {

	/** A folder below this one; the name may hold several segments ("a/b"). */
	IFolder getFolder(String name);

	IFile getFile(String name);

	void create(boolean force, boolean local, IProgressMonitor monitor) throws CoreException;

	void delete(boolean force, boolean keepHistory, IProgressMonitor monitor) throws CoreException;
}
