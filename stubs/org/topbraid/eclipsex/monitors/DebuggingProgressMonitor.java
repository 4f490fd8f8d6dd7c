/* Stand-in for the maker's org.topbraid.eclipsex.monitors.DebuggingProgressMonitor (library not available): a progress monitor that logs task names at debug level. */
package org.topbraid.eclipsex.monitors;

import org.eclipse.core.runtime.IProgressMonitor;
import org.topbraid.eclipsex.log.Log;

public class DebuggingProgressMonitor implements IProgressMonitor {

	/** Never null. */
	public static IProgressMonitor create() {
		return new DebuggingProgressMonitor();
	}

	public void setTaskName(String name) {
		Log.logDebug("org.topbraid.eclipsex", "Task: " + name);
	}
}
