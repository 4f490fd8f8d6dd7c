/* Stand-in for Eclipse's org.eclipse.core.runtime.IProgressMonitor (no Eclipse jar is used). */
package org.eclipse.core.runtime;

public interface IProgressMonitor {

	void setTaskName(String name);
}
