/* Stand-in for Eclipse's org.eclipse.core.runtime.NullProgressMonitor (no Eclipse jar is used): reports nothing. */
package org.eclipse.core.runtime;

public class NullProgressMonitor implements IProgressMonitor {

	public void setTaskName(String name) {
	}
}
