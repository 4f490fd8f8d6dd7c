/* Stand-in for OSGi's org.osgi.framework.BundleContext (no OSGi jar is used): gives the started bundle. */
package org.osgi.framework;

public interface BundleContext {

	Bundle getBundle();
}
