/* Stand-in for Eclipse's org.eclipse.core.resources.IFile (no Eclipse jar is used). */
package org.eclipse.core.resources;

import java.io.InputStream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IFile extends IResource {

	InputStream getContents() throws CoreException;

	void setContents(InputStream source, int updateFlags, IProgressMonitor monitor) throws CoreException;
}
