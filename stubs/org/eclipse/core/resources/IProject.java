/* Stand-in for Eclipse's org.eclipse.core.resources.IProject (no Eclipse jar is used): a top-level folder of the workspace, open unless closed. */
package org.eclipse.core.resources;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IProject extends IContainer {

	/** A folder of the project; the name may hold several segments ("a/b"). */
	IFolder getFolder(String name);

	IFile getFile(String name);

	void create(IProgressMonitor monitor) throws CoreException;

	void open(IProgressMonitor monitor) throws CoreException;

	void close(IProgressMonitor monitor) throws CoreException;

	boolean isOpen();

	void delete(boolean deleteContent, boolean force, IProgressMonitor monitor) throws CoreException;
}
