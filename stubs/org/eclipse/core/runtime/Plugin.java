/* Stand-in for Eclipse's org.eclipse.core.runtime.Plugin (no Eclipse jar is used): a bundle activator that remembers its bundle. */
package org.eclipse.core.runtime;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public abstract class Plugin {

	private Bundle bundle;

	public Plugin() {
	}

	public void start(BundleContext context) throws Exception {
		bundle = context.getBundle();
	}

	public void stop(BundleContext context) throws Exception {
	}

	public final Bundle getBundle() {
		return bundle;
	}
}
