/* Stand-in for Eclipse's org.eclipse.core.resources.IResource (no Eclipse jar is used): a handle on a file or folder of the workspace (see ResourcesPlugin). */
package org.eclipse.core.resources;

import java.net.URI;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IResource {
	int DEPTH_ZERO = 0;
	int DEPTH_ONE = 1;
	int DEPTH_INFINITE = 2;

	boolean exists();

	/** Exists, and its project is open. */
	boolean isAccessible();

	String getName();

	/** The part of the name after the last dot, or null. */
	String getFileExtension();

	/** The path from the workspace root, e.g. /project/folder/file.n3. */
	IPath getFullPath();

	/** The file system path: the workspace root folder plus the full path. */
	IPath getLocation();

	URI getLocationURI();

	/** The parent container; the workspace root's is null. */
	IContainer getParent();

	IProject getProject();

	/** Visits this resource and then, unless the visitor returns false, its members, recursively. */
	void accept(IResourceVisitor visitor) throws CoreException;

	/** Reports files found gone since the last look as REMOVED. */
	void refreshLocal(int depth, IProgressMonitor monitor) throws CoreException;

	/** Deletes the resource and everything under it. */
	void delete(boolean force, IProgressMonitor monitor) throws CoreException;

	/** File.lastModified(), or -1 when it does not exist. */
	long getLocalTimeStamp();

	/** Always true: the workspace reads the disk on every call. */
	boolean isSynchronized(int depth);
}
