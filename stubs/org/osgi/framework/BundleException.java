/* Stand-in for OSGi's org.osgi.framework.BundleException (no OSGi jar is used). */
package org.osgi.framework;

public class BundleException extends Exception {
	private static final long serialVersionUID = 1L;

	public BundleException(String message, Throwable cause) {
		super(message, cause);
	}
}
