/*
 * Stand-in for the maker's org.topbraid.core.TBPlugin (the maker's library is not available): the core
 * plug-in; its bundle is the host's built-in bundle org.topbraid.core.
 */
package org.topbraid.core;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class TBPlugin {

	private static final TBPlugin plugin = new TBPlugin();

	public static TBPlugin getDefault() {
		return plugin;
	}

	public Bundle getBundle() {
		return Platform.getBundle("org.topbraid.core");
	}

	/**
	 * Starts the thread as a daemon, so that it does not keep the process alive.
	 */
	public void registerAndStartDaemon(Thread thread) {
		thread.setDaemon(true);
		thread.start();
	}
}
