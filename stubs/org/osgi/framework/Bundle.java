/* Stand-in for OSGi's org.osgi.framework.Bundle (no OSGi jar is used); the host's bundles are in org.eclipse.core.runtime.Platform. */
package org.osgi.framework;

public interface Bundle {
	int RESOLVED = 0x04;
	int ACTIVE = 0x20;

	Version getVersion();

	void start() throws BundleException;
}
